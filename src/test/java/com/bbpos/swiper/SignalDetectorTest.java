/*
 * Feeds SignalDetector directly with samples that CardReaderStandIn.frame makes at 2000 bits and
 * 44100 samples per second. Each test checks whether the frame handed over equals the packet plus
 * its CRC-8. The tests cover every way of reading the level, the sensitivity threshold, and noise
 * or a short preamble, which must give nothing.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.bbpos.swiper.standin.CardReaderStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

/** The detector's rules: how each reader model reads the line, and what is no frame. */
public class SignalDetectorTest {
	/**
	 * A KSN-shaped packet of type 0x20. Bytes such as 0xF0, 0x55 and 0x00 give both runs of equal
	 * bits and alternating bits.
	 */
	private static final byte[] PACKET = { 0x20, 0x01, 0x02, 0x03, (byte) 0xF0, 0x0F, 0x55, (byte) 0xAA, 0x00,
			(byte) 0xFF, 0x10, 4, 5, 6 };

	/** Feeds the samples, then silence, and returns the frame handed over, or null. */
	private static byte[] detect(SignalDetector.ReaderModel model, short[] samples) {
		return detect(model, samples, 0);
	}

	private static byte[] detect(SignalDetector.ReaderModel model, short[] samples, int sensitivity) {
		// With SILENCE and no patterns, a frame is handed over once the line has not changed for
		// more than the decoder's six threshold.
		SignalDetector detector = new SignalDetector(SignalDetector.SignalType.SILENCE, 2000, 44100, model, null,
				sensitivity);
		// The 1000 trailing zero samples are the quiet that ends the frame; without them the last
		// frame would never be returned.
		short[] withSilence = Arrays.copyOf(samples, samples.length + 1000);
		for (short sample : withSilence) {
			if (detector.processSample(sample)) {
				return detector.getPacket();
			}
		}
		return null;
	}

	private static byte[] expectedFrame() {
		byte[] frame = Arrays.copyOf(PACKET, PACKET.length + 1);
		frame[PACKET.length] = CardReaderStandIn.crc8(PACKET);
		return frame;
	}

	@Test
	public void eachLevelReadingDecodesItsFrame() {
		short[] samples = CardReaderStandIn.frame(PACKET);
		assertArrayEquals(expectedFrame(), detect(SignalDetector.ReaderModel.NORMAL, samples));
		// A null model takes the NORMAL path, because readLevel only tests for the other models by
		// name.
		assertArrayEquals(expectedFrame(), detect(null, samples));

		short[] inverted = new short[samples.length];
		short[] offset = new short[samples.length];
		for (int i = 0; i < samples.length; i++) {
			inverted[i] = (short) -samples[i];
			// Halving and adding 15000 maps plus and minus 10000 to 20000 and 10000. The sign
			// never changes, so only the difference between samples shows the edges.
			offset[i] = (short) (samples[i] / 2 + 15000);
		}
		assertArrayEquals(expectedFrame(), detect(SignalDetector.ReaderModel.NexusOneWithOldSwiper, inverted));
		assertArrayEquals(expectedFrame(), detect(SignalDetector.ReaderModel.DiffNew2K, offset));
		assertNull(detect(SignalDetector.ReaderModel.NORMAL, offset));
		// a swing within the sensitivity changes nothing
		assertNull(detect(SignalDetector.ReaderModel.NORMAL, samples, CardReaderStandIn.AMPLITUDE));
	}

	@Test
	public void noiseOrABrokenPreambleGivesNoPacket() {
		short[] noise = new short[44100];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = (short) (random.nextInt(20000) - 10000);
		}
		assertNull(detect(SignalDetector.ReaderModel.NORMAL, noise));

		// a preamble of 6 bits, too short to lock on
		short[] broken = CardReaderStandIn.frame(PACKET);
		// Zeroes all but the last 6 of the 64 preamble bits, at about 22 samples per bit (44100 /
		// 2000). That leaves roughly 12 half-bit intervals, short of the 16 in PREAMBLE_INTERVALS.
		Arrays.fill(broken, 0, (CardReaderStandIn.PREAMBLE_BYTES * 8 - 6) * 22, (short) 0);
		assertNull(detect(SignalDetector.ReaderModel.NORMAL, broken));
	}
}
