/*
 * Stand-in for the card reader at the phone's audio jack, for code run under Robolectric. It is
 * no reader: it plugs in and out through the sticky headset broadcast, and answers on the
 * microphone (ShadowAudioRecord's source) with the reply that it is given, in the format that the
 * README states. It uses none of the library's classes.
 */
package com.bbpos.swiper.standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public final class CardReaderStandIn {
	public static final int SAMPLE_RATE = 44100;
	public static final int BIT_RATE = 2000;
	/** Silence before the reply: longer than the reads that the library discards. */
	public static final int LEAD_IN_SAMPLES = 2 * SAMPLE_RATE;
	public static final int PREAMBLE_BYTES = 8;
	public static final int START_BYTE = 0x8A;
	public static final short AMPLITUDE = 10000;

	private CardReaderStandIn() {
	}

	/** The sticky Intent.ACTION_HEADSET_PLUG: state and microphone are 1 for a plugged reader. */
	public static void plug(Context context, int state, int microphone) {
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.putExtra("state", state);
		intent.putExtra("microphone", microphone);
		context.sendStickyBroadcast(intent);
	}

	/**
	 * From the next recording on, each recording hears silence for the lead-in, then the reply,
	 * then silence; an empty reply is silence alone.
	 */
	public static void answer(short[] reply) {
		ShadowAudioRecord.setSourceProvider(new Microphone(reply));
	}

	/** Robolectric asks for the source at each read: a new AudioRecord starts the reply anew. */
	private static final class Microphone
			implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
		private final short[] reply;
		private AudioRecord recording;
		private long position;

		Microphone(short[] reply) {
			this.reply = reply;
		}

		@Override
		public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
			if (audioRecord != recording) {
				recording = audioRecord;
				position = 0;
			}
			return this;
		}

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++, position++) {
				long index = position - LEAD_IN_SAMPLES;
				buffer[offset + i] = index >= 0 && index < reply.length ? reply[(int) index] : 0;
			}
			return size;
		}
	}

	/**
	 * A card packet of format 0x07, CRC left out: the PAN's length, its first and last four digits
	 * and the expiry date (YYMM) in BCD, 26 characters of track, the 10-byte KSN and 40 bytes of
	 * encrypted track.
	 */
	public static byte[] cardPacket(String pan, String expiry, String track, byte[] ksn, byte[] encTrack) {
		byte[] packet = new byte[84];
		packet[0] = 0x07;
		packet[1] = (byte) pan.length();
		String digits = pan.substring(0, 4) + pan.substring(pan.length() - 4) + expiry;
		for (int i = 0; i < 6; i++) {
			packet[2 + i] = (byte) (Character.digit(digits.charAt(2 * i), 10) << 4
					| Character.digit(digits.charAt(2 * i + 1), 10));
		}
		System.arraycopy(track.getBytes(), 0, packet, 8, 26);
		System.arraycopy(ksn, 0, packet, 34, 10);
		System.arraycopy(encTrack, 0, packet, 44, 40);
		return packet;
	}

	/** The samples of one frame for the packet, its CRC-8 added. */
	public static short[] frame(byte[] packet) {
		byte[] bytes = new byte[packet.length + 1];
		System.arraycopy(packet, 0, bytes, 0, packet.length);
		bytes[packet.length] = crc8(packet);
		return encode(bytes);
	}

	/**
	 * The samples of the preamble, the start byte and the given bytes as they are: Manchester
	 * coded, 1 low then high, 0 high then low, most significant bit first.
	 */
	public static short[] encode(byte[] bytes) {
		int bits = (PREAMBLE_BYTES + 1 + bytes.length) * 8;
		short[] samples = new short[(int) Math.ceil((double) bits * SAMPLE_RATE / BIT_RATE)];
		for (int i = 0; i < samples.length; i++) {
			double position = (double) i * BIT_RATE / SAMPLE_RATE;
			int bitIndex = (int) position;
			int byteIndex = bitIndex / 8 - PREAMBLE_BYTES;
			int value = byteIndex < 0 ? 0 : byteIndex == 0 ? START_BYTE : bytes[byteIndex - 1];
			boolean one = ((value >> (7 - bitIndex % 8)) & 1) == 1;
			boolean secondHalf = position - bitIndex >= 0.5;
			samples[i] = one == secondHalf ? AMPLITUDE : (short) -AMPLITUDE;
		}
		return samples;
	}

	/** CRC-8, polynomial 0x07, starting from 0. */
	public static byte crc8(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return (byte) crc;
	}
}
