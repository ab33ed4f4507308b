package com.bbpos.swiper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the packets that SignalDetector hands over. A frame is a type byte, its body and a CRC-8
 * over both; card data (types 0x01, 0x07 and 0x0A) is laid out as SwiperDecoder reads it, and a
 * packet of one byte is an error code.
 */
final class PacketDecoder {

	/**
	 * A packet of exactly one byte with one of these values is an error code, not card data.
	 */
	private static final int ERROR_CODE_SWIPE_FAIL = 0xFF;
	private static final int ERROR_CODE_COMM_ERROR = 0xFD;
	private static final int ERROR_CODE_TAP_FAIL = 0xFB;
	private static final int KSN_LENGTH = 10;

	/**
	 * The format ID of the last set-format-ID ack that decode() passed.
	 */
	private static String formatIdAck = "";

	/**
	 * The replies that are no card data: their type byte and how long the reader takes to send
	 * them, in seconds.
	 */
	enum FormatId {
		FORMAT_ID_KSN_WITH_FIRM_VER(0x20, 1.0), FORMAT_ID_SET_FID(0x21, 1.0);

		private final int type;
		private final double responseTime;

		FormatId(int type, double responseTime) {
			this.type = type;
			this.responseTime = responseTime;
		}

		double getResponseTime() {
			return responseTime;
		}
	}

	private PacketDecoder() {
	}

	/**
	 * Returns the type and body of the frame, or null when the frame is too short or its CRC does
	 * not hold.
	 */
	static byte[] decode(byte[] frame) {
		// Cleared first, so a short frame, a bad CRC or any other reply also clears it.
		formatIdAck = "";
		// At least a type byte and a CRC byte.
		if (frame == null || frame.length < 2) {
			return null;
		}
		// Unsigned chars, so the CRC and SwiperDecoder see 0xFF as 255, not as the sign-extended
		// 0xFFFF.
		char[] chars = toChars(frame);
		if (Manchester.CRC.getCRC8_CCITT(chars, chars.length - 1) != chars[chars.length - 1]) {
			return null;
		}
		// The packet keeps type and body; the CRC is dropped, so a 15-byte KSN frame gives 14
		// bytes.
		byte[] packet = Arrays.copyOf(frame, frame.length - 1);
		if (packet.length == 2 && (packet[0] & 0xFF) == FormatId.FORMAT_ID_SET_FID.type) {
			// Unsigned decimal, so an ack of 0x07 gives "7".
			formatIdAck = Integer.toString(packet[1] & 0xFF);
		}
		return packet;
	}

	static SwiperController.DecodeResult getDecodeResult(byte[] packet) {
		// decode() returns null for both a short frame and a bad CRC; both count as CRC errors
		// here.
		if (packet == null) {
			return SwiperController.DecodeResult.DECODE_CRC_ERROR;
		} else if (packet.length != 1) {
			return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
		} else if (isTapFailure(packet)) {
			return SwiperController.DecodeResult.DECODE_TAP_FAIL;
		}
		return SwiperDecoder.getDecodeError((char) (packet[0] & 0xFF));
	}

	static String getDecodeMessage(byte[] packet) {
		switch (getDecodeResult(packet)) {
		case DECODE_CRC_ERROR:
			return "CRC error";
		case DECODE_SWIPE_FAIL:
			return "Swipe failed";
		case DECODE_TAP_FAIL:
			return "Tap failed";
		case DECODE_COMM_ERROR:
			return "Communication error";
		default:
			return "Unknown error";
		}
	}

	static boolean isSwipeFailure(byte[] packet) {
		return isErrorCode(packet, ERROR_CODE_SWIPE_FAIL);
	}

	static boolean isTapFailure(byte[] packet) {
		return isErrorCode(packet, ERROR_CODE_TAP_FAIL);
	}

	static boolean isCommFailure(byte[] packet) {
		return isErrorCode(packet, ERROR_CODE_COMM_ERROR);
	}

	static boolean isKsnPacket(byte[] packet) {
		// 1 type byte, 10 KSN bytes and 3 version bytes: 14 in all.
		return packet != null && packet.length == 1 + KSN_LENGTH + 3
				&& (packet[0] & 0xFF) == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.type;
	}

	/**
	 * The KSN in upper-case hex, as SwiperDecoder.getKSN writes it, or "" for any other packet.
	 */
	static String parseKsn(byte[] packet) {
		if (!isKsnPacket(packet)) {
			return "";
		}
		// The bytes 0xFF 0xFF 0x98 ... 0x01 give "FFFF9876543210E00001".
		return ByteCodec.toHex(packet, 1, KSN_LENGTH).toUpperCase(Locale.ENGLISH);
	}

	/**
	 * {major, minor, build} of a KSN packet, or an empty array for any other packet.
	 */
	static String[] parseFirmwareVersion(byte[] packet) {
		if (!isKsnPacket(packet)) {
			return new String[0];
		}
		String[] version = new String[3];
		for (int i = 0; i < 3; i++) {
			// Unsigned decimal, so version bytes 1, 2, 3 give {"1", "2", "3"}.
			version[i] = Integer.toString(packet[1 + KSN_LENGTH + i] & 0xFF);
		}
		return version;
	}

	static String getFormatIdAck() {
		return formatIdAck;
	}

	/**
	 * Fills decodeData from a card packet; a packet shorter than its format leaves it as it is.
	 */
	static void parseCardData(byte[] packet, HashMap<String, String> decodeData) {
		// The packet must not be null or empty; packet[0] throws on either.
		int type = packet[0] & 0xFF;
		int length = Manchester.getFormatIDLength(type);
		// the header is no card data; the format lengths count the CRC, which decode() has taken off
		if (type == Manchester.MANCHESTER_FORMAT_ID_HEADER || length < 0 || packet.length < length - 1) {
			return;
		}
		char[] chars = toChars(packet);
		decodeData.put("formatID", SwiperDecoder.getFormatID(chars));
		decodeData.put("ksn", SwiperDecoder.getKSN(chars));
		decodeData.put("encTrack", SwiperDecoder.getEncTrack(chars));
		decodeData.put("maskedPAN", SwiperDecoder.getMaskedPAN(chars));
		decodeData.put("expiryDate", SwiperDecoder.getExpiryDate(chars));
		decodeData.put("partialTrack", SwiperDecoder.getPartialTrack(chars));
	}

	/**
	 * The encrypted track of a card packet (Base64 for format 0x01, hex for the others), or null.
	 */
	static String parseTrackData(byte[] packet) {
		return SwiperDecoder.getEncTrack(toChars(packet));
	}

	private static boolean isErrorCode(byte[] packet, int code) {
		return packet != null && packet.length == 1 && (packet[0] & 0xFF) == code;
	}

	private static char[] toChars(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masked to 0..255; a plain char cast would turn 0xFF into 0xFFFF.
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}
}
