/*
 * Turns recorded audio samples from the reader into a decoded frame, then reads fields out of that
 * frame. decode runs Manchester.decode once per decode mode and returns the first frame whose
 * leading format byte and length pass its checks; if none pass, it returns a saved failure frame.
 * A frame is a char array holding one byte value per element. Each field getter branches on the
 * frame's first element (0x0A, 0x07 or 0x01) to pick fixed offsets, so each expects a frame that
 * decode accepted for inputType 1. getDeviceType instead reads an inputType 0 frame.
 */
package com.bbpos.swiper;

import android.os.Build;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

final class SwiperDecoder {

	private static final int MANCHESTER_DECODE_MODE_ZERO_CROSS = 1;
	private static final int MANCHESTER_DECODE_MODE_PULSE_DETECTION = 2;
	private static final int MANCHESTER_DECODE_MODE_DIFF = 3;
	private static final int MANCHESTER_DATA_FORMAT_1_2K_104BYTES = 1;
	private static final int MANCHESTER_ERROR_CODE_SWIPE_FAIL = 0xFF;
	private static final int MANCHESTER_ERROR_CODE_CRC_FAIL = 0xFE;
	private static final int MANCHESTER_ERROR_CODE_COMM_ERROR = 0xFD;

	private static final int DEVICE_TYPE_UNKNOWN = 0;
	private static final int DEVICE_TYPE_G3 = 2;
	private static final int DEVICE_TYPE_MAGGIE = 3;

	/**
	 * This order is the retry order in decode. Each value minus one is also its slot index in
	 * decode's errorResults, so the mode values must stay 1 to 3.
	 */
	private static final int[] decodeMode = { MANCHESTER_DECODE_MODE_ZERO_CROSS,
			MANCHESTER_DECODE_MODE_PULSE_DETECTION, MANCHESTER_DECODE_MODE_DIFF };

	private static final String LOG_TAG = "com.bbpos.swiper.SwiperAPI";
	/**
	 * While this is false, log drops every message.
	 */
	private static boolean DEBUG_MODE = false;

	private static void log(String msg) {
		if (DEBUG_MODE) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * converts an array of bytes to a lowercase hex string
	 *
	 * @param bytes
	 *            an array of bytes
	 * @return a hex string containing twice as many characters as the length of the array
	 */
	static String convert2Str(byte bytes[]) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair:
			// byte 0x0A gives 10 + 256 = 266, which is "10a", which becomes "0a".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	static String convert2Str(char bytes[]) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(bytes.length);
		for (char b : bytes) {
			// Each char is masked to its low byte, so 0x1234 prints as "34".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	public SwiperDecoder() {
	}

	private static final char[] EMPTY_ARRAY = new char[0];

	/**
	 * decodes the input data, trying each decode mode in turn.
	 *
	 * @param buffer
	 *            the recorded samples
	 * @return the first successful result, a swipe failure, or an error result
	 */
	static char[] decode(short[] buffer, int inputType) {
		if (buffer == null) {
			return EMPTY_ARRAY;
		}
		char[] ucResult = null;
		// One saved failure frame per decode mode, indexed by mode minus one.
		char[][] errorResults = new char[decodeMode.length][];

		int dataFormat = MANCHESTER_DATA_FORMAT_1_2K_104BYTES;
		int iResultLen = 0;

		try {
			for (int dmode : decodeMode) { // for each data decode method
				ucResult = Manchester.decode(buffer, buffer.length, dmode, dataFormat, inputType);
				log("[SwiperDecoder] decoder: 2K, decodeMethod: " + dmode);
				log("[SwiperDecoder] decoder result: " + convert2Str(ucResult));

				// A null frame from any mode ends decoding at once, and later modes are not tried.
				if (ucResult == null) { // not respond and return
					return EMPTY_ARRAY;

				} else if (ucResult[0] == MANCHESTER_ERROR_CODE_SWIPE_FAIL) {
					// A swipe failure is likewise returned immediately without trying the
					// remaining modes.
					log("[ReaderDecoder] SWIPE_FAIL");
					return ucResult;

				} else { // parse the result
					iResultLen = ucResult.length;
					// A frame is accepted only if its first byte matches inputType and it is long
					// enough for its format. inputType 0 needs 0x00 and at least 11 elements.
					// inputType 1 needs 0x01 with at least 104, 0x07 with at least 85, or 0x0A
					// with at least 86. For example, a 0x07 frame of length 84 is kept as a
					// failure.
					if ((inputType == 0 && ucResult[0] == 0x00 && iResultLen >= 11) || (inputType == 1 && ucResult[0] == 0x01 && iResultLen >= 104) || (inputType == 1 && ucResult[0] == 0x07 && iResultLen >= 85) || (inputType == 1 && ucResult[0] == 0x0A && iResultLen >= 86)) {
						
						log("[SwiperDecoder] SUCC");
						return ucResult;
					} else {
						// keep the first error result of each decode mode
						if (errorResults[dmode - 1] == null && ucResult != null) {
							// The frame is copied, so the saved failure does not share storage
							// with later results.
							errorResults[dmode - 1] = new char[ucResult.length];
							System.arraycopy(ucResult, 0, errorResults[dmode - 1], 0, ucResult.length);
						}
					}
				}

			}
		} catch (Exception e) {
			// An empty frame makes ucResult[0] throw, and that case also ends here with an empty
			// result.
			e.printStackTrace();
			return EMPTY_ARRAY;
		}

		// return error result
		if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
			// Reaching here means every mode stored a frame, so slots 0 and 1 are both filled. One
			// manufacturer's devices get the pulse-detection frame in slot 1, and all others get
			// the zero-cross frame in slot 0.
			int errorByte = errorResults[1][0];
			log("[SwiperDecoder] FAIL: " + errorResults.length + "|" + (errorByte == MANCHESTER_ERROR_CODE_SWIPE_FAIL ? "BadSwipe" : (errorByte == MANCHESTER_ERROR_CODE_CRC_FAIL ? "CRC" : (errorByte == MANCHESTER_ERROR_CODE_COMM_ERROR ? "CommErr" : (errorByte == 0xFC ? "unknown" : "other")))));
			return errorResults[1];
		} else {
			int errorByte = errorResults[0][0];
			log("[SwiperDecoder] FAIL: " + errorResults.length + "|" + (errorByte == MANCHESTER_ERROR_CODE_SWIPE_FAIL ? "BadSwipe" : (errorByte == MANCHESTER_ERROR_CODE_CRC_FAIL ? "CRC" : (errorByte == MANCHESTER_ERROR_CODE_COMM_ERROR ? "CommErr" : (errorByte == 0xFC ? "unknown" : "other")))));
			return errorResults[0];
		}
	}

	/**
	 * Values other than the three known error codes, including 0xFC, map to DECODE_UNKNOWN_ERROR.
	 */
	static SwiperController.DecodeResult getDecodeError(char ucResult) {
		switch (ucResult) {
		case MANCHESTER_ERROR_CODE_SWIPE_FAIL:
			return SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
		case MANCHESTER_ERROR_CODE_CRC_FAIL:
			return SwiperController.DecodeResult.DECODE_CRC_ERROR;
		case MANCHESTER_ERROR_CODE_COMM_ERROR:
			return SwiperController.DecodeResult.DECODE_COMM_ERROR;
		default:
			return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
		}
	}

	static int getDeviceType(char[] ucResult) {
		log("[getSwiperType] ucResult: " + convert2Str(ucResult));
		if (ucResult == null) {
			return DEVICE_TYPE_UNKNOWN;
		}

		// Only an inputType 0 frame with at least 11 elements is examined. Byte 0 is zero inside
		// this branch, so header is always "00" here.
		if (ucResult.length >= 11 && ucResult[0] == 0) {
			// read device type
			String header = new String();
			char cTemp = (char) ((ucResult[0] & 0xF0) >> 4);
			if (cTemp < 10) {
				header += (char) (cTemp + '0');
			} else {
				header += (char) (cTemp - 10 + 'A');
			}
			cTemp = (char) (ucResult[0] & 0x0F);
			if (cTemp < 10) {
				header += (char) (cTemp + '0');
			} else {
				header += (char) (cTemp - 10 + 'A');
			}
			log("Header: " + header);

			// read format ID
			String formatID = new String();
			// The format ID is byte 2 written as two uppercase hex digits. For example, 0x86 gives
			// nibbles 8 and 6, which is "86" and means DEVICE_TYPE_MAGGIE.
			cTemp = (char) ((ucResult[2] & 0xF0) >> 4);
			if (cTemp < 10) {
				formatID += (char) (cTemp + '0');
			} else {
				formatID += (char) (cTemp - 10 + 'A');
			}
			cTemp = (char) (ucResult[2] & 0x0F);
			if (cTemp < 10) {
				formatID += (char) (cTemp + '0');
			} else {
				formatID += (char) (cTemp - 10 + 'A');
			}
			log("formatID: " + formatID);

			if (header.equals("00")) {
				if (formatID.equals("06") || formatID.equals("86")) {
					log("deviceType: maggie");
					return DEVICE_TYPE_MAGGIE;

				} else if (formatID.equals("07")) {
					log("deviceType: g3");
					return DEVICE_TYPE_G3;
				}
			}

		}
		return DEVICE_TYPE_UNKNOWN;

	}

	static String getKSN(char[] ucResult) {
		int start;
		int length;
		// Each format places the key serial number at its own offset. For example, a 0x0A frame
		// reads bytes 35 through 44. The array must be non-empty, because element 0 is read before
		// any length check.
		if (ucResult[0] == 0x0A) {
			start = 35;
			length = 10;
		} else if (ucResult[0] == 0x07) {
			start = 34;
			length = 10;
		} else if (ucResult[0] == 0x01) {
			start = 31;
			length = 8;
		} else {
			return null;
		}
		// A frame too short for the chosen slice yields null rather than an exception.
		if (start + length > ucResult.length) {
			return null;
		}
		String ksn = new String();
		// Each byte becomes two uppercase hex digits, so 10 bytes give 20 characters and 8 bytes
		// give 16.
		for (int i = 0; i < length; i++) {
			char cTemp = (char) ((ucResult[start + i] & 0xF0) >> 4);
			if (cTemp < 10) {
				ksn += (char) (cTemp + '0');
			} else {
				ksn += (char) (cTemp - 10 + 'A');
			}
			cTemp = (char) (ucResult[start + i] & 0x0F);
			if (cTemp < 10) {
				ksn += (char) (cTemp + '0');
			} else {
				ksn += (char) (cTemp - 10 + 'A');
			}
		}

		return ksn;
	}

	static String getPartialTrack(char[] ucResult) {
		int start;
		int length;
		if (ucResult[0] == 0x0A) {
			start = 9;
			length = 26;
		} else if (ucResult[0] == 0x07) {
			start = 8;
			length = 26;
		} else if (ucResult[0] == 0x01) {
			start = 5;
			length = 26;
		} else {
			return null;
		}
		if (start + length > ucResult.length) {
			return null;
		}
		String name = new String();
		for (int i = 0; i < length; i++) {
			// These elements are appended as characters as they are, not converted to hex.
			name += ucResult[start + i];
		}
		return name;
	}

	/**
	 * There is no length check here, so indexes up to 6 rely on decode's minimum lengths. Each
	 * nibble is added to '0', which assumes BCD digits; a nibble above 9 gives a character past
	 * '9'.
	 */
	static String getMaskedPAN(char[] ucResult) {
		if (ucResult[0] == 0x0A) { // leading digits, masked middle, last four digits
			String maskedPAN = new String();
			// Element 1 is the full PAN length, and the X count is that length minus the 10 shown
			// digits. For example, 16 gives 6 digits, 6 Xs and 4 digits. If the length is below
			// 10, no Xs are added.
			int len = ucResult[1];
			len -= 10;
			maskedPAN += (char) ('0' + ((ucResult[2] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[2] & 0x0F));
			maskedPAN += (char) ('0' + ((ucResult[3] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[3] & 0x0F));
			maskedPAN += (char) ('0' + ((ucResult[4] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[4] & 0x0F));
			for (int i = 0; i < len; i++) {
				maskedPAN += 'X';
			}
			maskedPAN += (char) ('0' + ((ucResult[5] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[5] & 0x0F));
			maskedPAN += (char) ('0' + ((ucResult[6] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[6] & 0x0F));
			return maskedPAN;
		} else if (ucResult[0] == 0x07) {
			String maskedPAN = new String();
			// Only 4 leading and 4 trailing digits are shown here, so a length of 16 gives 8 Xs.
			int len = ucResult[1];
			len -= 8;
			maskedPAN += (char) ('0' + ((ucResult[2] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[2] & 0x0F));
			maskedPAN += (char) ('0' + ((ucResult[3] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[3] & 0x0F));
			for (int i = 0; i < len; i++) {
				maskedPAN += 'X';
			}
			maskedPAN += (char) ('0' + ((ucResult[4] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[4] & 0x0F));
			maskedPAN += (char) ('0' + ((ucResult[5] & 0xF0) >> 4));
			maskedPAN += (char) ('0' + (ucResult[5] & 0x0F));
			return maskedPAN;
		} else if (ucResult[0] == 0x01) { // only the last four digits are available
			String last4Digits = new String();
			// Bytes 1 and 2 hold the last four digits as two BCD pairs.
			last4Digits += (char) ('0' + ((ucResult[1] & 0xF0) >> 4));
			last4Digits += (char) ('0' + (ucResult[1] & 0x0F));
			last4Digits += (char) ('0' + ((ucResult[2] & 0xF0) >> 4));
			last4Digits += (char) ('0' + (ucResult[2] & 0x0F));
			return last4Digits;
		} else {
			return null;
		}
	}

	/**
	 * Returns four BCD digits from two bytes. For example, a 0x07 frame with bytes 6 and 7 equal
	 * to 0x25 and 0x12 gives "2512".
	 */
	static String getExpiryDate(char[] ucResult) {
		int start;
		if (ucResult[0] == 0x0A) {
			start = 7;
		} else if (ucResult[0] == 0x07) {
			start = 6;
		} else if (ucResult[0] == 0x01) {
			start = 3;
		} else {
			return null;
		}
		String expiryDate = new String();
		expiryDate += (char) ('0' + ((ucResult[start] & 0xF0) >> 4));
		expiryDate += (char) ('0' + (ucResult[start] & 0x0F));
		expiryDate += (char) ('0' + ((ucResult[start + 1] & 0xF0) >> 4));
		expiryDate += (char) ('0' + (ucResult[start + 1] & 0x0F));
		return expiryDate;
	}

	static String getEncTrack(char[] ucResult) {
		int start;
		int length;
		if (ucResult[0] == 0x0A) {
			start = 45;
			length = 40;
		} else if (ucResult[0] == 0x07) {
			start = 44;
			length = 40;
		} else if (ucResult[0] == 0x01) {
			start = 39;
			length = 64;
		} else {
			return null;
		}
		if (start + length > ucResult.length) {
			return null;
		}
		// Casting each char to byte keeps only its low 8 bits.
		byte[] encTrack1 = new byte[length];
		for (int i = start; i < start + length; i++) {
			encTrack1[i - start] = (byte) ucResult[i];
		}

		// A 0x01 frame gives 64 bytes, which Base64 encodes as 88 characters. The other formats
		// give 40 bytes, which become 80 lowercase hex characters.
		if (ucResult[0] == 0x01) {
			return new String(Base64Coder.encode(encTrack1)); // base64 encoded
		} else {
			return convert2Str(encTrack1); // hex encoded
		}
	}

	static String getFormatID(char[] ucResult) {
		// Returns the first element in decimal, so 0x0A gives "10" and 0x07 gives "7".
		return Integer.toString(ucResult[0]);
	}
}
