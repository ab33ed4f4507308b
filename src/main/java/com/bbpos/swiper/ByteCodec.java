package com.bbpos.swiper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class for converting between different byte array or String encoding
 * schemes.
 */
class ByteCodec {

	/**
	 * Converts a byte array to a hex String.
	 *
	 * @param buffer the source data
	 * @param offset the start offset in the data
	 * @param length the number of bytes to convert
	 * @return the converted hex String, or null if the buffer is null or empty
	 *         or the range exceeds it.
	 */
	public static String toHex(byte[] buffer, int offset, int length) {
		if (buffer == null || buffer.length == 0) {
			return null;
		}

		// Negative offsets or lengths are not checked here. A negative offset will fail when the
		// buffer is indexed.
		if (offset + length > buffer.length)
			return null;

		byte[] data = new byte[length];
		for (int index = offset; index < offset + length; index++) {
			data[index - offset] = buffer[index];
		}
		if (data == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder(data.length);

			for (byte element : data) {
				// Adding 256 forces three hex digits, and substring(1) drops the leading 1. This
				// gives two zero-padded lower-case digits. For example, byte 0x0A becomes
				// 10+256=266, which is "10a" in hex, and the result is "0a".
				sb.append(Integer.toString((element & 0xFF) + 256, 16).substring(1));
			}
			return sb.toString();
		}
	}

	/**
	 * Converts a byte array to a String in ASCII format, skipping non-positive
	 * bytes.
	 *
	 * @param buffer the source data
	 * @param offset the start offset in the data
	 * @param length the number of bytes to convert
	 * @return the converted String, or null if the buffer is null or empty or
	 *         the range exceeds it.
	 */
	public static String toAscii(byte[] buffer, int offset, int length) {
		if (buffer == null || buffer.length == 0) {
			return null;
		}
		if (offset + length > buffer.length)
			return null;

		String str = new String();

		for (int i = offset; i < offset + length; i++) {
			// Zero and negative bytes (0x80 to 0xFF) are dropped rather than mapped, so the result
			// may be shorter than length.
			if (buffer[i] > 0)
				str += (char) buffer[i];
		}
		return str;
	}

	/**
	 * Decrypts the data with a double-length DESede key.
	 *
	 * @param key the 16-byte decryption key
	 * @param data the encrypted data
	 * @return the decrypted data
	 */
	static byte[] decryptDesEde(byte[] key, byte[] data) {

		try {
			// A null or empty key or data gives an empty array rather than an exception. Callers
			// cannot tell this apart from a failed decryption.
			if (key == null || key.length == 0)
				return new byte[0];

			if (data == null || data.length == 0)
				return new byte[0];

			// pad bytes to byte array if length is not multiple of 8
			if (data.length % 8 != 0) {
				// This rounds up to the next multiple of 8, the DES block size, and pads with zero
				// bytes. For example, 13 bytes gives ceil(13/8)*8 - 13 = 3 extra bytes, for 16 in
				// total.
				int numBytesToPad = (8 * (int) (Math.ceil((double) data.length / 8.0))) - data.length;
				byte[] originalData = data;
				data = new byte[originalData.length + numBytesToPad];

				for (int i = 0; i < originalData.length; i++) {
					data[i] = originalData[i];
				}
			}

			// Take the left 8 bytes of the key and add them to the right end
			// of the key
			byte[] desKey = new byte[24];
			// The key must hold at least 16 bytes. A shorter key makes arraycopy throw
			// IndexOutOfBoundsException, which is not among the exceptions caught below.
			System.arraycopy(key, 0, desKey, 0, 16);
			// With key K1|K2, the 24-byte key becomes K1|K2|K1, which is the double-length form of
			// triple DES.
			System.arraycopy(key, 0, desKey, 16, 8);

			// CBC with an all-zero initial vector
			byte[] inVector = new byte[8];
			IvParameterSpec initialVector = new IvParameterSpec(inVector);
			SecretKeySpec sks = new SecretKeySpec(desKey, "DESede");

			// NoPadding is used because the input is already block-aligned. Any zero pad added
			// above stays in the output.
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, sks, initialVector);
			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		// Every caught crypto failure falls through to an empty array.
		return new byte[0];
	}
}
