/*
 * Static helpers for audio files and sample processing. createTone writes a complete stereo 8-bit
 * WAV file holding a square-wave tone. getOutputStream opens a fresh file and the writeAudioData
 * overloads append raw samples to it, leaving the header and closing to the caller. calEnergy
 * gives the mean of squared samples, and notchFilter and bandpassFilter run fixed-coefficient IIR
 * difference equations over one block. The filters take the tail of the previous block as history,
 * so the filter state stays continuous only if that history is passed on from block to block.
 */
package com.bbpos.swiper;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class AudioCommon {

	/**
	 * Each table is one stereo frame of two bytes, first channel then second. The in-phase pairs
	 * put the same byte on both channels and the anti-phase pairs put different bytes on them.
	 * Each _P/_N pair swaps the values, so alternating P and N frames form the square wave.
	 */
	private static final char[] inPhaseTone_P = {
		0x0000, 0x0000			};

	private static final char[] inPhaseTone_N = {
		0x00FF, 0x00FF			};

	private static final char[] antiPhaseTone_P = {
		0x0000, 0x00FF			};

	private static final char[] antiPhaseTone_N = {
		0x00FF, 0x0000			};


	private static final String LOG_TAG = "com.bbpos.swiper.SwiperAPI";
	private static boolean DEBUG_MODE = false;

	/**
	 * Writes to logcat only when DEBUG_MODE is true; otherwise the message is dropped.
	 */
	private static void log(String string) {
		if (DEBUG_MODE)
			Log.d(LOG_TAG, string);
	}


	/**
	 * constructor
	 */
	private AudioCommon() {
		// This class is non-instantiable
		throw new AssertionError();
	}

	public enum ToneType {
		IN_PHASE,
		ANTI_PHASE
	}
	
	/**
	 * createTone
	 * 
	 * @param saveDir
	 * @param filename
	 * @param sec
	 * @param type
	 * @param frequency
	 * @return true if the tone is created; false if the tone is not created
	 */
	public static boolean createTone(String saveDir, String filename, int sec, ToneType type, int frequency) {
		// Null names or a non-positive duration return false before any file is touched.
		if (saveDir == null || filename == null)
			return false;
		if (sec <= 0)
			return false;

		BufferedOutputStream bufferStream = null;
		try {
			File rootFile = new File(saveDir);
			// A missing directory is created together with its parents; if that fails, false is
			// returned.
			if (!rootFile.exists() && !rootFile.mkdirs())
				return false;

			File file = new File(saveDir + "/" + filename);
			// An existing file is removed so the tone is written into an empty file.
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fileStream = new FileOutputStream(file);
			bufferStream = new BufferedOutputStream(
					fileStream);

			// Canonical 44-byte WAV header, little-endian: PCM, 2 channels, 44100 Hz, byte rate
			// 88200, block align 2, 8 bits per sample. Bytes 4-7 and 40-43 are zero here and filled
			// in below.
			char ucHeader[] = new char[] { 0x52, 0x49, 0x46, 0x46, 0x00, 0x00,
					0x00, 0x00, 0x57, 0x41, 0x56, 0x45, 0x66, 0x6D, 0x74, 0x20,
					0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x02, 0x00, 0x44, (char) 0xAC, 0x00, 0x00, 
					(char) 0x88, 0x58, 0x01, 0x00, 0x02, 0x00, 0x08, 0x00,
					0x64, 0x61, 0x74, 0x61, 0x00, 0x00, 0x00, 0x00 };

			// The type picks which frame pair is written; anything other than IN_PHASE, including
			// null, uses the anti-phase pair.
			char ucBit_P[] = (type == ToneType.IN_PHASE) ? inPhaseTone_P : antiPhaseTone_P;
			char ucBit_N[] = (type == ToneType.IN_PHASE) ? inPhaseTone_N : antiPhaseTone_N;

			byte bHeader[] = new byte[44];
			byte bBit_P[] = new byte[2];
			byte bBit_N[] = new byte[2];

			int i = 0;
			int SAMPLING_RATE = 44100;
			int BIT_SIZE = 16;
			int LOOP_COUNT = sec;
			int N = LOOP_COUNT * SAMPLING_RATE;
			// Each frame is BIT_SIZE bits, 2 bytes: sec=1 gives N=44100 and 88200 data bytes.
			int FORMAT_LENGTH = BIT_SIZE / 8 * N;
			// RIFF size is the data length plus the 36 header bytes after the size field. Large
			// sec overflows int: above about 24347 seconds FILE_LENGTH exceeds Integer.MAX_VALUE.
			int FILE_LENGTH = FORMAT_LENGTH + 36;

			// Sizes are stored little-endian, lowest byte first. For example, sec=1 gives
			// FORMAT_LENGTH 88200 = 0x00015888, written as 0x88, 0x58, 0x01, 0x00.
			ucHeader[40 + 0] = (char) (FORMAT_LENGTH & 0x00FF);
			ucHeader[40 + 1] = (char) ((FORMAT_LENGTH >> 8) & 0x00FF);
			ucHeader[40 + 2] = (char) ((FORMAT_LENGTH >> 16) & 0x00FF);
			ucHeader[40 + 3] = (char) ((FORMAT_LENGTH >> 24) & 0x00FF);

			ucHeader[4 + 0] = (char) (FILE_LENGTH & 0x00FF);
			ucHeader[4 + 1] = (char) ((FILE_LENGTH >> 8) & 0x00FF);
			ucHeader[4 + 2] = (char) ((FILE_LENGTH >> 16) & 0x00FF);
			ucHeader[4 + 3] = (char) ((FILE_LENGTH >> 24) & 0x00FF);

			// The (byte) cast keeps the low 8 bits, so 0xAC and 0x88 come out as the same raw
			// bytes even though Java reads them as negative.
			for (i = 0; i < 44; i++)
				bHeader[i] = (byte) ucHeader[i];

			for (i = 0; i < 2; i++) {
				bBit_P[i] = (byte) ucBit_P[i];
				bBit_N[i] = (byte) ucBit_N[i];
			}

			bufferStream.write(bHeader);

			// The square wave alternates P and N frames. j advances by one every 4.41 frames, so
			// one full period is 8.82 frames, and 44100/8.82 gives 5000 Hz. Any frequency other
			// than 5 or 7 writes only the header.
			if (frequency == 5) {
				for (i = 0; i < N; i++) { // 5kHz
					int j = (int) Math.round(i / 4.41);
					if (j % 2 == 0)
						bufferStream.write(bBit_P);
					else
						bufferStream.write(bBit_N);
				}
			} else if (frequency == 7) {
				// Here j changes every 3.15 frames, giving a period of 6.3 frames, and 44100/6.3
				// gives 7000 Hz.
				for (i = 0; i < N; i++) { // 7kHz
					int j = (int) Math.round(i / 3.15);
					if (j % 2 == 0)
						bufferStream.write(bBit_P);
					else
						bufferStream.write(bBit_N);
				}
			}

			bufferStream.close();
		} catch (Exception e) {
			// Any exception, including an I/O failure mid-write, is logged, the stream is closed
			// if it was opened, and false is returned. The partly written file stays on disk.
			log(e.getMessage());
			try {
				if (bufferStream != null)
					bufferStream.close();
			} catch (IOException closeError) {
				log(closeError.getMessage());
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Opens a new, empty file and returns it wrapped in a DataOutputStream. It returns null on
	 * null names, on directory failure or on any exception. The caller owns the returned stream
	 * and must close it.
	 */
	public static DataOutputStream getOutputStream(String saveDir, String outputFile) {
		if (saveDir == null || outputFile == null)
			return null;
		
		DataOutputStream output = null;
		BufferedOutputStream bufferStream = null;
		try {
			File rootFile = new File(saveDir);
			if (!rootFile.exists() && !rootFile.mkdirs())
				return null;
			
			File file = new File(saveDir + "/" + outputFile);
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fileStream = new FileOutputStream(file);
			bufferStream = new BufferedOutputStream(fileStream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		output = new DataOutputStream(bufferStream);
		return output;
	}
	
	/**
	 * Writes each sample as two bytes, low byte first (little-endian 16-bit): 0x1234 becomes 0x34,
	 * 0x12, and -1 becomes 0xFF, 0xFF. Only IOException is caught and turned into false.
	 */
	public static boolean writeAudioData(DataOutputStream output, short[] inputBuffer) {
		try {
			for (short s : inputBuffer) {		
				output.write((byte)(s & 0x00FF));
				output.write((byte)((s >>> 8) & 0x00FF));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
		return true;
	}
	
	/**
	 * Writes the bytes unchanged and returns false if the write throws IOException.
	 */
	public static boolean writeAudioData(DataOutputStream output, byte[] inputBuffer) {
		try {
			output.write(inputBuffer);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Sums the squares of every element of input but divides by bufferSize, so the result is a
	 * true mean only when bufferSize equals input.length. For example, {3, 4} with bufferSize 2
	 * gives (9+16)/2 = 12.5. A bufferSize of 0 returns 0.
	 */
	public static double calEnergy(short[] input, int bufferSize) {
		if (bufferSize == 0)	return 0;
		
		double tmpSum = 0;
		for (short val : input) {
			tmpSum += (val * val);
		}
		return tmpSum / bufferSize;
	}
	
	/**
	 * Same mean square as above, for double samples.
	 */
	public static double calEnergy(double[] input, int bufferSize) {
		if (bufferSize == 0)
			return 0;
		
		double tmpSum = 0;
		for (double val : input) {
			tmpSum += (val * val);
		}
		return tmpSum / bufferSize;
	}
	
	/**
	 * Runs the notch equation over one block, with the two previous inputs and outputs passed as
	 * scalars. The first two outputs mix those values with the block; later outputs use only the
	 * block. bufferSize must be at least 2 and no larger than input_i.length.
	 */
	public static double[] notchFilter(double[] input_i, double input_i1, double input_i2, double output_i1, double output_i2, int bufferSize) {
		double[] output_in = new double[bufferSize];
		
		output_in[0] = calFreq(input_i[0], input_i1, input_i2, output_i1, output_i2);
		output_in[1] = calFreq(input_i[1], input_i[0], input_i1, output_in[0], output_i1);
		
		for (int i = 2; i < bufferSize; i++) {
			output_in[i] = calFreq(input_i[i], input_i[i-1], input_i[i-2], output_in[i-1], output_in[i-2]);
		}
		
		return output_in;
	}
	
	/**
	 * Same notch, with history taken from arrays at the fixed indexes 2 and 3. At i=0 the previous
	 * input is input_i1[3] and the one before it is input_i1[2]; at i=1 the lag-2 input is
	 * input_i1[3]. Both history arrays therefore need at least 4 elements, with the newest value
	 * last.
	 */
	public static double[] notchFilter(double[] input_i, double[] input_i1, double[] output_i1, int bufferSize) {
		double[] output_in = new double[bufferSize];
		double p_input_i, p_input_i1, p_input_i2, p_output_i1, p_output_i2;

		for (int i = 0; i < bufferSize; i++) {
			p_input_i = input_i[i];
			
			if ((i - 1) < 0) {
				p_input_i1 = input_i1[4 + i - 1];
			} else {
				p_input_i1 = input_i[i - 1];
			}
			
			if ((i - 2) < 0) {
				p_input_i2 = input_i1[4 + i - 2];
			} else {
				p_input_i2 = input_i[i - 2];
			}
			
			if ((i - 1) < 0) {
				p_output_i1 = output_i1[4 + i - 1];
			} else {
				p_output_i1 = output_in[i - 1];
			}
			
			if ((i - 2) < 0) {
				p_output_i2 = output_i1[4 + i - 2];
			} else {
				p_output_i2 = output_in[i - 2];
			}

			output_in[i] = calFreq(p_input_i, p_input_i1, p_input_i2, p_output_i1, p_output_i2);
		}
		
		return output_in;
	}
	
	/**
	 * Fourth-order band-pass written in place into output_in, which must hold at least bufferSize
	 * elements. History is read from the ends of input_i2 and output_i2. At i=0 the lag-2 and
	 * lag-4 inputs are input_i2[len-2] and input_i2[len-4], and the lag-1 output is
	 * output_i2[len-1]. From i=4 on, only the current block is used. Each history array needs at
	 * least 4 elements.
	 */
	public static void bandpassFilter(short[] input_i, short[] input_i2, double[] output_in, double[] output_i2, int bufferSize) {
		double p_input_i, p_input_i2, p_input_i4, p_output_i1, p_output_i2, p_output_i3, p_output_i4;
		int input_i2_length = input_i2.length;
		int output_i2_length = output_i2.length;
		
		for (int i = 0; i < bufferSize; i++) {
			p_input_i = input_i[i];
			
			if ((i - 2) < 0) {
				p_input_i2 = input_i2[input_i2_length + i - 2];
			} else {
				p_input_i2 = input_i[i - 2];
			}
			
			if ((i - 4) < 0) {
				p_input_i4 = input_i2[input_i2_length + i - 4];
			} else {
				p_input_i4 = input_i[i - 4];
			}
			
			if ((i - 1) < 0) {
				p_output_i1 = output_i2[output_i2_length + i - 1];
			} else {
				p_output_i1 = output_in[i - 1];
			}
			
			if ((i - 2) < 0) {
				p_output_i2 = output_i2[output_i2_length + i - 2];
			} else {
				p_output_i2 = output_in[i - 2];
			}
			
			if ((i - 3) < 0) {
				p_output_i3 = output_i2[output_i2_length + i - 3];
			} else {
				p_output_i3 = output_in[i - 3];
			}
			
			if ((i - 4) < 0) {
				p_output_i4 = output_i2[output_i2_length + i - 4];
			} else {
				p_output_i4 = output_in[i - 4];
			}
			
			// Outputs written earlier in this loop feed later ones, so the loop must run in
			// increasing i.
			output_in[i] = calFreq(p_input_i, p_input_i2, p_input_i4, p_output_i1, p_output_i2, p_output_i3, p_output_i4);
		}
	}
	
	// second-order IIR (notch) difference equation
	private static double calFreq(double input_i, double input_i1, double input_i2, double output_i1, double output_i2) {
		double b0 = 0.992926477784699;
		double b1 = -1.50291105503341;
		double b2 = 0.992926477784699;
		double a0 = 1;
		double a1 = -1.50291105503341;
		double a2 = 0.985852955569397;
		
		// a0 is 1, so the divisions leave the coefficients unchanged. The result is the b-weighted
		// input terms minus the a-weighted previous outputs.
		double output_in = (((b0/a0) * input_i + (b1/a0) * input_i1 + (b2/a0) * input_i2) - ((a1/a0) * output_i1 + (a2/a0) * output_i2));

		return output_in;
	}
	
	// fourth-order IIR (band-pass) difference equation; odd input taps are zero
	private static double calFreq(double input_i, double input_i2, double input_i4, double output_i1, double output_i2, double output_i3, double output_i4) {
		double b0 = 5.02414229943037e-05;
		double b2 = -0.000100482845988607;
		double b4 = 5.02414229943037e-05;
		double a1 = -3.81946184925032;
		double a2 = 5.62701536633424;
		double a3 = -3.7811746503032;
		double a4 = 0.980052508206337;

		// b0+b2+b4 is zero (5.024e-5 twice, minus 1.005e-4), so for a constant input the three
		// input terms cancel to zero.
		double output_in = b0 * input_i + b2 * input_i2 + b4 * input_i4 - (a1 * output_i1 + a2 * output_i2 + a3 * output_i3 + a4 * output_i4);

		return output_in;
	}
	
}
