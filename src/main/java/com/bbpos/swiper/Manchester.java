/*
 * Decodes a recorded audio waveform carrying a Manchester-style bit stream into bytes, then
 * classifies the result. decode runs one pass: it keeps the tail of the recording and finds where
 * a filtered energy burst begins. One of three detectors marks edges, a clock is rebuilt from
 * their spacing, one bit is read at each clock decision point, and bits are packed most
 * significant first. The first byte selects a format whose trailing CRC byte, checked through CRC,
 * decides between returning the bytes and a one-byte error code. Timing values are static fields
 * that decode resets on every call and MaxPeak reads, so all calls share them.
 */
package com.bbpos.swiper;

import android.os.SystemClock;
import android.util.Log;

/**
 * Has only static members and nested helpers; decode is the sole entry point and holds no state
 * between calls apart from the static timing fields.
 */
final class Manchester
{
	
	// **************************************
	// 			   Public Constants
	//***************************************
	final static int MANCHESTER_FORMAT_HEADER_LENGTH = 11;
	/**
	 * With the header length above, these are the byte counts a decoded frame must reach for its
	 * format; the byte at length minus one holds the CRC of every byte before it.
	 */
	final static int MANCHESTER_FORMAT_1_LENGTH = 104;
	final static int MANCHESTER_FORMAT_7_LENGTH = 85;
	final static int MANCHESTER_FORMAT_10_LENGTH = 86;

	/**
	 * The value the first decoded byte must hold for each format; getFormatIDLength maps each one
	 * to its length.
	 */
	final static int MANCHESTER_FORMAT_ID_HEADER = 0x00;
	final static int MANCHESTER_FORMAT_ID_1 = 0x01;
	final static int MANCHESTER_FORMAT_ID_7 = 0x07;
	final static int MANCHESTER_FORMAT_ID_10 = 0x0A;

	// Input Type
	final static int MANCHESTER_INPUT_TYPE_HEADER = 0;
	/**
	 * decode compares inputType only with the header value; anything else gets the card-data
	 * timing of 1.4 seconds.
	 */
	final static int MANCHESTER_INPUT_TYPE_CARD_DATA = 1;

	//***************************************
	// 			   Private Constants
	//***************************************
	private static final byte CLOCK_NO_EDGE = 0;
	/**
	 * Marks stored per sample in recoveredClock; zero means no clock event at that sample.
	 */
	private static final byte CLOCK_RAISING = 1;
	private static final byte CLOCK_FALLING = 2;
	
	/**
	 * Default first sample of the preamble search, used when the recording is not longer than this
	 * plus TRANSMIT_DURATION_SAMPLES.
	 */
	private static final int INIT_DEBOUNCING_LENGTH = 100;
	
	private static final byte EDGE_TYPE_NO_EDGE = 0;
	/**
	 * Marks stored per sample in edgeSignal; zero means no edge.
	 */
	private static final byte EDGE_TYPE_RAISING = 1;
	private static final byte EDGE_TYPE_FALLING = 2;
	
	// Decode Mode
	private static final int MANCHESTER_DECODE_MODE_ZERO_CROSS = 1;
	/**
	 * A decodeMethod matching none of these skips edge detection entirely, so edgeSignal holds no
	 * edges.
	 */
	private static final int MANCHESTER_DECODE_MODE_PULSE_DETECTION = 2;
	private static final int MANCHESTER_DECODE_MODE_DIFF = 3;
	
	/**
	 * setThreshold clamps every threshold into this range; MAX_HEIGHT also limits which
	 * short-window peak may be passed over.
	 */
	private static final int MANCHESTER_PULSE_MIN_HEIGHT = 5000;
	private static final int MANCHESTER_PULSE_MAX_HEIGHT = 20000;
	/**
	 * Each is returned alone in a one-element array in place of frame bytes.
	 */
	private final static int MANCHESTER_ERROR_CODE_SWIPE_FAIL = 0xFF;
	private final static int MANCHESTER_ERROR_CODE_CRC_FAIL = 0xFE;
	private final static int MANCHESTER_ERROR_CODE_COMM_ERROR = 0xFD;
	private final static int MANCHESTER_ERROR_CODE_UNKNOWN_ERROR = 0xFC;
	
	//***************************************
	// 				  Variables
	//***************************************	  
	private static int MANCHESTER_PULSE_MIN_WIDTH =			11;
	/**
	 * Derived from the minimum width of 11 samples: maximum width 22, search limit 88, preamble
	 * wait 704 samples.
	 */
	private static int MANCHESTER_PULSE_MAX_WIDTH = 		Manchester.MANCHESTER_PULSE_MIN_WIDTH * 2;
	private static int MANCHESTER_PULSE_MAX_LIMIT = 		Manchester.MANCHESTER_PULSE_MAX_WIDTH * 4;
	private static int EDGE_DEBOUNCING_LENGTH =  			Manchester.MANCHESTER_PULSE_MIN_WIDTH / 2;					// 5
	private static int PREAMBLE_WAIT_STABLE_TIME =			Manchester.MANCHESTER_PULSE_MAX_WIDTH * 32;
	private static int INIT_CALC_CLOCK_CYCLE =				10;
	/**
	 * decode overwrites this with 167, capping decoding at 1336 bits.
	 */
	private static int SWIPER_PACKET_BYTE_LENGTH =			104;
	private static float TRANSMIT_TIME = 								1.4f;
	/**
	 * Treats 44100 samples as one second: 1.4 s gives 61740 samples, 5.0 s gives 220500.
	 */
	private static int TRANSMIT_DURATION_SAMPLES = 			(int) (Manchester.TRANSMIT_TIME * 44100.0f);
	/**
	 * Absolute floor the filtered energy must exceed, besides the relative test, before the
	 * preamble counts as found.
	 */
	private static int MANCHESTER_BANDPASS_ENERGY_MIN_THRESHOLD = 3125000;
	
	private static final String LOG_TAG = "com.bbpos.swiper.SwiperAPI";
	private static boolean DEBUG_MODE = false;

	/******************************************************************************/
	/****************************Private Functions********************************/
	
	private static void log(String msg) {
		// Writes to the Android debug log only while DEBUG_MODE is true.
		if (DEBUG_MODE) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	/**
	 * Renders the low byte of each char as two hex digits; null gives an empty string.
	 */
	private static String convert2Str(char [] input) {
		// To print char array to string format
		
		if (input == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder(input.length);
		for (char c: input) {
			// Adding 0x100 forces three hex digits so substring(1) keeps a leading zero, e.g. 0x0A
			// becomes "10a" and then "0a".
			sb.append(Integer.toString(((int) c & 0x00FF) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
	
	/******************************************************************************/
	/*******************************Public Functions******************************/
	public static char[] decode(short [] wavOrig, int lengthOrig, int decodeMethod, int formatVersion, int inputType) {
		// wavOrig holds at least lengthOrig samples; the return value is either the frame bytes of
		// a recognised format or a single error code.
		long time1 = SystemClock.uptimeMillis();

		if (decodeMethod == MANCHESTER_DECODE_MODE_ZERO_CROSS) {
			log("Decode Method : MANCHESTER_DECODE_MODE_ZERO_CROSS");
		}
		else if (decodeMethod == MANCHESTER_DECODE_MODE_PULSE_DETECTION) {
			log("Decode Method : MANCHESTER_DECODE_MODE_PULSE_DETECTION");
		}
		else if (decodeMethod == MANCHESTER_DECODE_MODE_DIFF) {
			log("Decode Method : MANCHESTER_DECODE_MODE_DIFF");
		}

		// Holds up to 200 decoded bytes, so the bit buffer below holds 1600 bits; every byte
		// starts at zero so bits can be OR-ed in.
		int finalEdgeSignalBufferLen = 200;
		char [] result = new char[finalEdgeSignalBufferLen];
		
		//	****************Reset decoding parameters****************	
		MANCHESTER_PULSE_MIN_WIDTH = 11;
		MANCHESTER_PULSE_MAX_WIDTH = MANCHESTER_PULSE_MIN_WIDTH * 2;
		PREAMBLE_WAIT_STABLE_TIME = MANCHESTER_PULSE_MAX_WIDTH * 32;
		INIT_CALC_CLOCK_CYCLE = 10;
		SWIPER_PACKET_BYTE_LENGTH = 167;
		TRANSMIT_TIME = inputType == MANCHESTER_INPUT_TYPE_HEADER ? 5.0f : 1.4f;
		
		MANCHESTER_PULSE_MAX_LIMIT = MANCHESTER_PULSE_MAX_WIDTH * 4;
		EDGE_DEBOUNCING_LENGTH = MANCHESTER_PULSE_MIN_WIDTH / 2;
		TRANSMIT_DURATION_SAMPLES = (int) (TRANSMIT_TIME * 44100.0f);
		//	***********************************************************
		
		int truncatedDurationSample = (int) ((TRANSMIT_TIME + 0.2) * 44100.0);
		short [] wav;
		int i, j;
		int length = lengthOrig;
		// Keeps only the newest samples by dropping the start, e.g. 80000 card samples lose the
		// first 9441 and keep 9441 to 79999.
		if (lengthOrig > truncatedDurationSample) {
			length = truncatedDurationSample;
			int removedNumOfSample = lengthOrig - truncatedDurationSample;
			wav = new short[length];
		
			for (i = 0; i < length; i++) {
				wav[i] = wavOrig[i + removedNumOfSample];
			}
		}
		else {
			wav = new short[length];
			for (i = 0; i < length; i++) {
				wav[i] = wavOrig[i];
			}
		}

		// Both arrays are indexed by sample position, so an edge and its clock mark share an
		// index.
		byte[] recoveredClock = new byte[length];
		
		byte[] edgeSignal = new byte[length];
		int decodedBitLength = finalEdgeSignalBufferLen * 8;
		byte[] decodedBit = new byte[decodedBitLength];
		int decodedBitIndex = 0;

		for (i = 0; i < finalEdgeSignalBufferLen; i++) {
			result[i] = 0;
		}
		
		/*********************************************************************/
		/********************** Preamble Detection ***************************/	
		/*********************************************************************/

		/*** Variable Definition ***/
		int signalPreambleStartPos = 0;

		// Bandpass Filter
		double[] bandpass2KSignal = new double[length];
		double[] energyBandpass2KSignal = new double[length];
		int initDebouncingLength = INIT_DEBOUNCING_LENGTH;
		// Restricts the search to the last TRANSMIT_DURATION_SAMPLES, e.g. 70559 card samples
		// start it at 8819.
		if (length > (initDebouncingLength + TRANSMIT_DURATION_SAMPLES)) {
			initDebouncingLength = length - TRANSMIT_DURATION_SAMPLES;
		}
		signalPreambleStartPos = initDebouncingLength; //trackLen_start_position
		
		// Compute Initial Energy Threshold
		double initValBandpass = 0.0f;
		// Averaging window of 44 × 10 = 440 samples, taken after a 700-sample wait, so the mean is
		// ready 1140 samples past the search start.
		int testAveSizeBandpass = MANCHESTER_PULSE_MIN_WIDTH * 4;
		int initAveSizeBandpass = testAveSizeBandpass * 10;
		int initAveSizeBandWait = 700; 
		int bandpassCheckPosition = initDebouncingLength + initAveSizeBandWait + initAveSizeBandpass;
		
		// Check Start for Energy > Threshold
		for (i = initDebouncingLength + 4; i < length; i++) {
			// Recursive filter on the current input and those two and four samples back, plus the
			// four previous outputs; starting four samples in keeps every index inside the array,
			// and outputs before the start stay zero.
			bandpass2KSignal[i] = 5.02414229943037E-05 * wav[i] - 0.000100482845988607 * wav[i-2]
						+ 5.02414229943037E-05 * wav[i-4] - (-3.81946184925032 * bandpass2KSignal[i-1]
						+ 5.62701536633424 * bandpass2KSignal[i-2] - 3.7811746503032 * bandpass2KSignal[i-3] 
						+ 0.980052508206337 * bandpass2KSignal[i-4]);
			
			energyBandpass2KSignal[i] = bandpass2KSignal[i] * bandpass2KSignal[i];
			// Computed once: mean energy of the 440 samples just before the check position, e.g.
			// samples 9519 to 9958 when the search starts at 8819.
			if (i == bandpassCheckPosition) {
				for (j = initDebouncingLength + initAveSizeBandWait; j < i; j++) {
					initValBandpass += energyBandpass2KSignal[j];
				}
				initValBandpass = initValBandpass / initAveSizeBandpass; //meanval_bandpass2k
			}
			
			// Only samples after the mean exists can trigger: energy must be over 40 times that
			// mean and over the absolute floor; the first such sample ends the search.
			if ((i > bandpassCheckPosition) && (energyBandpass2KSignal[i] > (initValBandpass * 40))
					&& (energyBandpass2KSignal[i] > MANCHESTER_BANDPASS_ENERGY_MIN_THRESHOLD)) {
				// Skips 704 samples (22 × 32) of preamble so that edge detection begins on a
				// settled signal. A start past the end leaves no samples to search.
				signalPreambleStartPos = i + PREAMBLE_WAIT_STABLE_TIME; //trackLen_start_position
				// Zeroes the 5 samples just before the start, those within the recording. The first
				// edge comparison, which reads wav[i-1], then sees a neutral previous value.
				for (j = signalPreambleStartPos - 5; j < Math.min(signalPreambleStartPos, length); j++) {
					wav[j] = 0;
				}
				break;
			}
		}
		
		/*********************************************************************/
		/********************** Pulse Detection ******************************/	
		/*********************************************************************/
		// Blanqing //
		if (decodeMethod == MANCHESTER_DECODE_MODE_ZERO_CROSS) {
			// Hard-limits each sample to full positive or full negative scale so later comparisons
			// see only two levels.
			for (i = signalPreambleStartPos; i < length; i++) {
				if (wav[i] >= 0) {
					wav[i] = 0x7fff;
				}
				else {
					wav[i] = (short) 0x8000;
				}
			}
			// Two passes: first clears one-sample spikes, then two-sample ones; the loop bounds
			// keep the lookahead of one and two samples in range.
			for (i = signalPreambleStartPos + 1; i < length-1; i++) {
				sparkFiler(wav, i, 3);
			}
			for (i = signalPreambleStartPos + 1; i < length-2; i++) {
				sparkFiler(wav, i, 4);
			}
			
			// Find edges
			for (i = signalPreambleStartPos; i < length; i++) {
				if ((int) wav[i] > (int) wav[i - 1]) {
					edgeSignal[i] = EDGE_TYPE_RAISING;
					i = i + EDGE_DEBOUNCING_LENGTH - 1;
				}
				else if ((int) wav[i - 1] > (int) wav[i]) {
					edgeSignal[i] = EDGE_TYPE_FALLING;
					i = i + EDGE_DEBOUNCING_LENGTH - 1;
				}
			}

		}
		else if (decodeMethod == MANCHESTER_DECODE_MODE_PULSE_DETECTION) {
			// Edges are placed at signal peaks and their type only alternates, starting with
			// raising; the sample's sign is not used.
			byte prevEdgeType = EDGE_TYPE_NO_EDGE;
			int maxPos1 = 0, maxPos2 = 0, maxValue1 = 0, maxValue2 = 0;
			
			MaxPeak max1 = new MaxPeak();
			MaxPeak max2 = new MaxPeak();
			for (i = signalPreambleStartPos; i < length - MANCHESTER_PULSE_MIN_WIDTH * 10; i++) {
				// Looks for a peak in a 16-sample and a 27-sample window, each searched from five
				// samples past i; the loop bound keeps their lookahead inside the array.
				max1.FindMaxPeak(wav, i, (int)(MANCHESTER_PULSE_MIN_WIDTH * 1.5));
				max2.FindMaxPeak(wav, i, (int)(MANCHESTER_PULSE_MIN_WIDTH * 2.5));

				maxPos1 = max1.pos;
				maxPos2 = max2.pos;
				maxValue1 = max1.value;
				maxValue2 = max2.value;
				
				// A zero offset means even the wider window held no peak of at least 5000, so edge
				// detection ends.
				if (maxPos2 == 0) {
					break;
				}
				else if (maxPos1 == maxPos2) {
					// Moves to the peak; the loop's increment then starts the next search one
					// sample after it.
					i = i + maxPos1;				
					if (prevEdgeType == EDGE_TYPE_RAISING) {
						edgeSignal[i] = EDGE_TYPE_FALLING;
						prevEdgeType = EDGE_TYPE_FALLING;
					}
					else {
						edgeSignal[i] = EDGE_TYPE_RAISING;
						prevEdgeType = EDGE_TYPE_RAISING;
					}
				}
				else if (maxPos1 > 0) {
					// A weak near peak is passed over for the far one, e.g. near 5500 and far
					// 30000 give a threshold of 6000, so the far peak is used.
					if ((maxValue1 < MANCHESTER_PULSE_MAX_HEIGHT) && 
							((maxValue1 < setThreshold(maxValue2, 0.2)) || (maxValue1 < setThreshold(wav[i - 1], 0.2))))	{
						i = i + maxPos2;		
						if (prevEdgeType == EDGE_TYPE_RAISING) {
							edgeSignal[i] = EDGE_TYPE_FALLING;
							prevEdgeType = EDGE_TYPE_FALLING;
						}
						else {
							edgeSignal[i] = EDGE_TYPE_RAISING;
							prevEdgeType = EDGE_TYPE_RAISING;
						}
					}
					else {
						i = i + maxPos1;	
						if (prevEdgeType == EDGE_TYPE_RAISING) {
							edgeSignal[i] = EDGE_TYPE_FALLING;
							prevEdgeType = EDGE_TYPE_FALLING;
						}
						else {
							edgeSignal[i] = EDGE_TYPE_RAISING;
							prevEdgeType = EDGE_TYPE_RAISING;
						}
					}
				}
				else if (maxPos2 > 0) {
					// Only the wider window found a peak, so that peak is taken.
					i = i + maxPos2;
					if (prevEdgeType == EDGE_TYPE_RAISING)	{
						edgeSignal[i] = EDGE_TYPE_FALLING;
						prevEdgeType = EDGE_TYPE_FALLING;
					}
					else {
						edgeSignal[i] = EDGE_TYPE_RAISING;
						prevEdgeType = EDGE_TYPE_RAISING;
					}
				}
			}	
		}
		else if (decodeMethod == MANCHESTER_DECODE_MODE_DIFF) {
			// Absolute first difference, kept as int since the step between two shorts can reach
			// 65535; this path then picks peaks like pulse detection.
			int[] deltaSignal = new int[length];	
			for (i = 1;i < length;i++) {
				deltaSignal[i] = (int) Math.abs(wav[i] - wav[i - 1]);
			}
			byte prevEdgeType = EDGE_TYPE_NO_EDGE;
			int maxPos1 = 0, maxPos2 = 0, maxValue1 = 0, maxValue2 =0;
						
			MaxPeak max1 = new MaxPeak();
			MaxPeak max2 = new MaxPeak();
			for (i = signalPreambleStartPos; i < length - MANCHESTER_PULSE_MIN_WIDTH * 10; i++) {
				max1.FindMaxPeak(deltaSignal, i, (int)(MANCHESTER_PULSE_MIN_WIDTH * 1.5));
				max2.FindMaxPeak(deltaSignal, i, (int)(MANCHESTER_PULSE_MIN_WIDTH * 2.5));
				
				maxPos1 = max1.pos;
				maxPos2 = max2.pos;
				maxValue1 = max1.value;
				maxValue2 = max2.value;
				if (maxPos2 == 0) {
					break;
				}
				else if (maxPos1 == maxPos2) {
					i = i + maxPos1;
					if (prevEdgeType == EDGE_TYPE_RAISING) {
						edgeSignal[i] = EDGE_TYPE_FALLING;
						prevEdgeType = EDGE_TYPE_FALLING;
					}
					else {
						edgeSignal[i] = EDGE_TYPE_RAISING;
						prevEdgeType = EDGE_TYPE_RAISING;
					}
				}
				else if (maxPos1 > 0) {
					// Same choice as pulse detection with factors 0.3 and 0.5, e.g. a far peak of
					// 60000 gives 18000, so a near peak of 12000 is passed over.
					if ((maxValue1 < MANCHESTER_PULSE_MAX_HEIGHT) && 
							((maxValue1 < setThreshold(maxValue2, 0.3) || (maxValue1 < setThreshold(deltaSignal[i - 1], 0.5))))) {
						i = i + maxPos2; 
						if (prevEdgeType == EDGE_TYPE_RAISING) {
							edgeSignal[i] = EDGE_TYPE_FALLING; 
							prevEdgeType = EDGE_TYPE_FALLING;
						}
						else {
							edgeSignal[i] = EDGE_TYPE_RAISING;
							prevEdgeType = EDGE_TYPE_RAISING;
						}
					}
					else {
						i = i + maxPos1;  
						if (prevEdgeType == EDGE_TYPE_RAISING) {
							edgeSignal[i] = EDGE_TYPE_FALLING;
							prevEdgeType = EDGE_TYPE_FALLING;
						}
						else {
							edgeSignal[i] = EDGE_TYPE_RAISING;
							prevEdgeType = EDGE_TYPE_RAISING;
						}
					}
				}
				else if (maxPos2 > 0) {
					i = i + maxPos2; 
					if (prevEdgeType == EDGE_TYPE_RAISING) {
						edgeSignal[i] = EDGE_TYPE_FALLING;
						prevEdgeType = EDGE_TYPE_FALLING;
					}
					else {
						edgeSignal[i] = EDGE_TYPE_RAISING;
						prevEdgeType = EDGE_TYPE_RAISING;
					}
				}
			}
		}

		// Initial Period Calculation Starters
		int edgeCnt = 0;
		int calStartPosition = 0;
		int recoveredPeriod = 0, initRecoveredPeriod = 0;
		// Finds the first raising edge, then on the eleventh averages the spacing over ten cycles,
		// e.g. edges 220 samples apart give 22; calStartPosition then moves to the eleventh edge,
		// or stays at the first, or at zero with no raising edge.
		for (i = signalPreambleStartPos; i < length; i++) {
			if (edgeSignal[i] == EDGE_TYPE_RAISING) {
				edgeCnt = edgeCnt + 1;
			}

			if ((edgeCnt == 1) && (calStartPosition == 0)) {
				calStartPosition = i;
			}
			else if (edgeCnt == (INIT_CALC_CLOCK_CYCLE + 1)) {
				recoveredPeriod = (int)((i - calStartPosition) / INIT_CALC_CLOCK_CYCLE);
				initRecoveredPeriod = recoveredPeriod;
				calStartPosition = i;
				break;
			}
		}
		
		// Whatever the count gave, the period used from here on is fixed at 22 samples; only
		// calStartPosition from the loop carries forward.
		recoveredPeriod = MANCHESTER_PULSE_MAX_WIDTH;
		initRecoveredPeriod = MANCHESTER_PULSE_MAX_WIDTH; // set initial period
	
		/*********************************************************************/
		/*********************** Clock Generation *************************/	
		/*********************************************************************/
		recoveredClock[calStartPosition] = CLOCK_RAISING;
		// Only the toggle branch below changes this value; the other branches place marks relative
		// to it.
		char prevClockEdge = CLOCK_RAISING; // for record the previous edge type
		int prevClockEdgePosition = calStartPosition; // record last clock position
		int duration = 0, duration2 = 0;
		// Stops 88 samples before the end so the forward search for the next edge stays inside the
		// arrays.
		for (i = calStartPosition + 1; i < length - MANCHESTER_PULSE_MAX_LIMIT; i++) {
			if (edgeSignal[i] != EDGE_TYPE_NO_EDGE) {
				// duration is the gap back to the last clock position, duration2 the gap ahead to
				// the next edge, searched from five samples on and set to 88 when none is found.
				duration = i - prevClockEdgePosition;
				j = i + EDGE_DEBOUNCING_LENGTH; 
				for (j = i + EDGE_DEBOUNCING_LENGTH; j < i + MANCHESTER_PULSE_MAX_LIMIT; j++) {
					if (edgeSignal[j] != EDGE_TYPE_NO_EDGE) {
						break;
					}
				}
				duration2 = j - i;

				// A gap ahead of at least 27.5 samples (1.25 periods) places a last pair of marks
				// and ends clock generation.
				if(duration2 >= (recoveredPeriod * 1.25)) {
					// long zero
					if(duration < (recoveredPeriod * 0.75)) {
						// current edge is after previous edge
						if(prevClockEdge == CLOCK_RAISING) 
						{ 
							recoveredClock[i] = CLOCK_FALLING; 
							recoveredClock[i + duration] = CLOCK_RAISING;
						} else if(prevClockEdge == CLOCK_FALLING) {
							recoveredClock[i] = CLOCK_RAISING; 
							recoveredClock[i + duration] = CLOCK_FALLING;
						}
					}
					else // duration >= period * 3/4
					{
						// middle 0
						if(prevClockEdge == CLOCK_RAISING)
						{
							// 1. detect that a change has actually during this half-bit window.
							// record a clock falling event in the midpoint
							recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_FALLING;
							recoveredClock[i] = CLOCK_RAISING; 
						}
						else if(prevClockEdge == CLOCK_FALLING)
						{
							recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_RAISING;
							recoveredClock[i] = CLOCK_FALLING; 
						}
					}

					break;
				}

				// Two short gaps summing under 27.5 samples: marks both edges and jumps to the
				// second, e.g. edges 11 and 11 samples apart.
				if((duration + duration2) < (recoveredPeriod * 1.25)) {
					// single 1
					if(prevClockEdge == CLOCK_RAISING) {
						recoveredClock[i] = CLOCK_FALLING; 
						recoveredClock[j] = CLOCK_RAISING;
					} else if(prevClockEdge == CLOCK_FALLING) { 
						recoveredClock[i] = CLOCK_RAISING; 
						recoveredClock[j] = CLOCK_FALLING;
					}
					
					prevClockEdgePosition = j;
					
					i = j;
				}
				else if((duration+duration2) < (recoveredPeriod * 1.75)) {
					// Sums under 38.5 samples: when the gap behind is the larger, e.g. 22 then 11,
					// a mark also goes at its midpoint; otherwise the clock just toggles at this
					// edge.
					if(duration >= duration2) {
						// record a clock event in the midpoint
						if(prevClockEdge == CLOCK_RAISING) {
							recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_FALLING;
							recoveredClock[i] = CLOCK_RAISING; 
						} else if(prevClockEdge == CLOCK_FALLING) {
							recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_RAISING;
							recoveredClock[i] = CLOCK_FALLING; 
						}
					}
					else {
						// toggle the clock at the current edge
						if(prevClockEdge == CLOCK_RAISING) {
							recoveredClock[i] = CLOCK_FALLING; 
							prevClockEdge = CLOCK_FALLING;
						} else if(prevClockEdge == CLOCK_FALLING) {
							recoveredClock[i] = CLOCK_RAISING; 
							prevClockEdge = CLOCK_RAISING;
						}
					}
					prevClockEdgePosition = i;
					
					// Resumes the scan at the next edge found above.
					i = j - 1;
				}
				else if((duration+duration2) < (recoveredPeriod * 2.5)) {
					// double 1
					if(prevClockEdge == CLOCK_RAISING) {
						// record a clock falling event in the midpoint
						recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_FALLING;
						recoveredClock[i] = CLOCK_RAISING; 
					} else if(prevClockEdge == CLOCK_FALLING) {
						recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_RAISING;
						recoveredClock[i] = CLOCK_FALLING; 
					}
					// Sums under 55 samples add a midpoint mark and a mark at this edge.
					prevClockEdgePosition = i;
					
					i = j - 1;
				}
				else {
					// Any longer sum places marks by the gap behind alone and ends clock
					// generation.
					if(duration < (recoveredPeriod * 0.75)) {
						// current edge is after previous edge
						if(prevClockEdge == CLOCK_RAISING) { 
							recoveredClock[i] = CLOCK_FALLING; 
							recoveredClock[i + duration] = CLOCK_RAISING;
						} else if(prevClockEdge == CLOCK_FALLING) {
							recoveredClock[i] = CLOCK_RAISING; 
							recoveredClock[i + duration] = CLOCK_FALLING;
						}
					} else if(duration < (recoveredPeriod * 1.25)) {
						// middle 0
						if(prevClockEdge == CLOCK_RAISING) {
							// 1. detect that a change has actually during this half-bit window.
							// record a clock falling event in the midpoint
							recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_FALLING;
							recoveredClock[i] = CLOCK_RAISING; 
						} else if(prevClockEdge == CLOCK_FALLING) {
							recoveredClock[prevClockEdgePosition+duration/2] = CLOCK_RAISING;
							recoveredClock[i] = CLOCK_FALLING; 
						}
					}
					break;
				}
			}
		}
		
		/*****************************Decoding*******************************/		
		int prevEdgePosition = calStartPosition;
		int startBitPosition = 0; // Record the first bit value
		int clockDecisionEdgeType = CLOCK_NO_EDGE;
		int logic0SymbolType = EDGE_TYPE_FALLING;
		int logic1SymbolType = EDGE_TYPE_RAISING;

		// Locate the start bit
		for (i = calStartPosition + 1; i < length - MANCHESTER_PULSE_MAX_LIMIT; i++) {
			if (edgeSignal[i] != EDGE_TYPE_NO_EDGE) {
				duration = i - prevEdgePosition;
				j = i + EDGE_DEBOUNCING_LENGTH;
				for (j = i + EDGE_DEBOUNCING_LENGTH; j < i + MANCHESTER_PULSE_MAX_LIMIT; j++) {
					if(edgeSignal[j] != EDGE_TYPE_NO_EDGE) {
						break;
					}
				}
				duration2 = j - i;
				if (((duration + duration2) >= (initRecoveredPeriod * 1.25))) {
					startBitPosition = j;								
					clockDecisionEdgeType = recoveredClock[startBitPosition];
					logic1SymbolType = edgeSignal[startBitPosition];
					if (logic1SymbolType == EDGE_TYPE_FALLING) {
						logic0SymbolType = EDGE_TYPE_RAISING;
					}
					else{
						logic0SymbolType = EDGE_TYPE_FALLING;
					}
					break;
				}
				
				prevEdgePosition = i;
				// Resumes at the next edge so each edge is visited once.
				i = j - 1; 
			}
		}
		
		
		// Main Decode Stage
		for (i = startBitPosition + 1; i < length; i++) {
			if (recoveredClock[i] == clockDecisionEdgeType) {
				if (edgeSignal[i] == logic0SymbolType) {
					if (decodedBitIndex < decodedBitLength){ 
						decodedBit[decodedBitIndex] = 0;
						decodedBitIndex = decodedBitIndex + 1;						
						// Stops at 167 × 8 = 1336 bits, below the 1600-bit buffer.
						if (decodedBitIndex == SWIPER_PACKET_BYTE_LENGTH * 8) {
							break;
						}
					}
				}
				else {
					if (decodedBitIndex < decodedBitLength) {
						decodedBit[decodedBitIndex] = 1;
						decodedBitIndex = decodedBitIndex + 1;
						if (decodedBitIndex == SWIPER_PACKET_BYTE_LENGTH * 8) {
							break;
						}
					}
				}
				// Skips five samples so one decision point yields one bit.
				i = i + EDGE_DEBOUNCING_LENGTH - 1;
			}
		}
		
		// Untransform from bit to byte
		int TrackLen = 0;
		int bitPosition = 0x80;
		int resultIndex = 0;
		for (i = 0; i < decodedBitIndex; i++) {
			if (bitPosition == 0x80) {
				TrackLen = TrackLen + 1;
			}
			if (decodedBit[i] > 0) {
				result[resultIndex] = (char) (result[resultIndex] | bitPosition);
			}

			bitPosition = bitPosition >> 1;
			if (bitPosition == 0) {
				bitPosition = 0x80;
				resultIndex = resultIndex + 1;
			}
		}
		
		long time2 = SystemClock.uptimeMillis();
		log("Time2 - Time1 : " + Long.toString(time2-time1));
		log("Deocde result: " + convert2Str(result));
		log("TrackLen: " + TrackLen);
		
		char [] return_result = null;

		// Formats are tried in this order; each needs a matching first byte and at least its
		// length, e.g. 0x07 with 90 bytes checks the CRC in byte 84.
		if (isFormatID(MANCHESTER_FORMAT_ID_HEADER, result, TrackLen)) {
			return getDecodeResult(MANCHESTER_FORMAT_ID_HEADER, result, TrackLen);
		}
		else if (isFormatID(MANCHESTER_FORMAT_ID_1, result, TrackLen)) {
			return getDecodeResult(MANCHESTER_FORMAT_ID_1, result, TrackLen);
		}
		else if (isFormatID(MANCHESTER_FORMAT_ID_7, result, TrackLen)) {
			return getDecodeResult(MANCHESTER_FORMAT_ID_7, result, TrackLen);
		}
		else if (isFormatID(MANCHESTER_FORMAT_ID_10, result, TrackLen)) {
			return getDecodeResult(MANCHESTER_FORMAT_ID_10, result, TrackLen);
		}
		else if (result[0] == MANCHESTER_ERROR_CODE_SWIPE_FAIL) {
			// Error Code - Swipe card unsuccessfully
			if (TrackLen > 5) {
				// A fail code followed by more than five bytes is reported as unknown instead of a
				// swipe failure.
				return_result = new char[1];
				return_result[0] = MANCHESTER_ERROR_CODE_UNKNOWN_ERROR;
				return return_result;
			}
			else {
				return_result = new char[1];
				return_result[0] = MANCHESTER_ERROR_CODE_SWIPE_FAIL;
				return return_result;
			}
		}
		else {
			// Any first byte matching neither a format nor the fail code is reported as a
			// communication error.
			return_result = new char[1];
			return_result[0] = MANCHESTER_ERROR_CODE_COMM_ERROR;
			return return_result;
		}
	}

	/**
	 * On a CRC match returns a copy of all track_length bytes, which can exceed the format length;
	 * otherwise a one-element CRC error.
	 */
	private static char[] getDecodeResult(int formatID, char[] result,
			int track_length) {
		char[] return_result;
		if (isCRCMatch(formatID, result)) {
			return_result = new char[track_length];
			System.arraycopy(result, 0, return_result, 0, track_length);
		} else {
			return_result = new char[1];
			return_result[0] = MANCHESTER_ERROR_CODE_CRC_FAIL;
		}
		return return_result;
	}

	/**
	 * True only when the format is known, the first byte equals it and enough bytes were decoded.
	 */
	private static boolean isFormatID(int formatID, char[] result, int track_length) {
		
		int formatID_length = getFormatIDLength(formatID);
		if (formatID_length < 0) {
			return false;
		}
		
		if (result[0] == formatID && track_length >= formatID_length) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Compares the CRC of the bytes before the format's last byte with that last byte; result must
	 * hold at least the format length.
	 */
	private static boolean isCRCMatch(int formatID, char[] result) {
		int formatID_length = getFormatIDLength(formatID);
		if (formatID_length < 0) {
			return false;
		}
		char crc8 = CRC.getCRC8_CCITT(result, formatID_length - 1);
		if (crc8 == (int) result[formatID_length - 1]) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns -1 for an unknown id, which both callers turn into false.
	 */
	static int getFormatIDLength(int formatID) {
		switch (formatID) {
		case MANCHESTER_FORMAT_ID_HEADER:
			return MANCHESTER_FORMAT_HEADER_LENGTH;
		case MANCHESTER_FORMAT_ID_1:
			return MANCHESTER_FORMAT_1_LENGTH;
		case MANCHESTER_FORMAT_ID_7:
			return MANCHESTER_FORMAT_7_LENGTH;
		case MANCHESTER_FORMAT_ID_10:
			return MANCHESTER_FORMAT_10_LENGTH;
		default:
			return -1;
		}
	}
	
	/**
	 * Works on hard-limited samples only, since it matches exact full-scale values; the caller
	 * must keep startPos - 1 and the lookahead in range.
	 */
	private static void sparkFiler(short [] inputPtr, int startPos, int size) {
		// Remove spark (very short noise spike)
		// Size is length of mask, accept values 3 and 4
		
		if (size < 3) {
			return;
		}
		else if (size == 3) {
			// One sample at full scale between two at the opposite extreme is flipped to match its
			// neighbours.
			if ((inputPtr[startPos - 1] <= -32768) && (inputPtr[startPos] >= 32767) && (inputPtr[startPos + 1] <= -32768)) {
				inputPtr[startPos] = -32768;
			}
			else if ((inputPtr[startPos - 1] >= 32767) && (inputPtr[startPos] <= -32768) && (inputPtr[startPos + 1] >= 32767)) {
				inputPtr[startPos] = 32767;
			}
		}
		else if (size == 4)
		{
			// Two matching samples between opposite extremes are both flipped.
			if ((inputPtr[startPos - 1] <= -32768) && (inputPtr[startPos] >= 32767) && (inputPtr[startPos + 1] >= 32767)
					&& (inputPtr[startPos + 2] <= -32768))
			{
				inputPtr[startPos] = -32768;
				inputPtr[startPos + 1] = -32768;
			}
			else if ((inputPtr[startPos - 1] >= 32767) && (inputPtr[startPos] <= -32768) && (inputPtr[startPos + 1] <= -32768)
					&& (inputPtr[startPos + 2] >= 32767)) {
				inputPtr[startPos] = 32767;
				inputPtr[startPos + 1] = 32767;
			}
		}
	}
	
	/**
	 * Scales input by factor and clamps the result into 5000 to 20000, e.g. 10000 × 0.2 gives 2000
	 * and is raised to 5000.
	 */
	private static int setThreshold(int input, double factor) {
		// For edge detection
		int result = (int) (input * factor);
		
		if (result >= MANCHESTER_PULSE_MAX_HEIGHT) {
			result = MANCHESTER_PULSE_MAX_HEIGHT;
		}
		else if (result < MANCHESTER_PULSE_MIN_HEIGHT) {
			result = MANCHESTER_PULSE_MIN_HEIGHT;
		}
		
		return result;
	}
	
	/**
	 * pos and value hold the result of the last FindMaxPeak call; decode reuses one instance per
	 * window and reads the fields right after each call.
	 */
	static class MaxPeak {
		// Edge Detection
		
		int pos = 0;
		int value = 0;
		
		public MaxPeak() {
			
		}
		
		/**
		 * Needs valid indices from startPos + 2 up to startPos + size + 2, given the five-sample
		 * skip.
		 */
		public void FindMaxPeak(int[] inputData, int startPos, int size) {

			int max = 5000;
			int maxPos = startPos;

			int i;
			// A sample wins if it is at least the best so far and the three before it and above
			// the three after it; the 5000 start makes smaller peaks invisible, and later equal
			// peaks replace earlier ones.
			for (i = startPos + EDGE_DEBOUNCING_LENGTH; i < startPos + size; i++) {
				if ((inputData[i] >= max) && (inputData[i] >= inputData[i - 1]) && (inputData[i] >= inputData[i - 2])
						&& (inputData[i] >= inputData[i - 3])
						&& (inputData[i] > inputData[i + 1])
						&& (inputData[i] > inputData[i + 2])
						&& (inputData[i] > inputData[i + 3])) {
					max = inputData[i];
					maxPos = i;
				}
			}
			// Offset from startPos, zero when nothing qualified; value is then 5000.
			pos = maxPos - startPos;
			value = max;
		}
		
		// Overloading function, declare the same name but different input variables
		public void FindMaxPeak(short[] inputData, int startPos, int size) {
			// Same search over short samples, for pulse detection on the raw waveform.
			int max = 5000;
			int maxPos = startPos;
			int i;
			for (i = startPos + EDGE_DEBOUNCING_LENGTH; i < startPos + size; i++) {
				if ((inputData[i] >= max) && (inputData[i] >= inputData[i - 1]) && (inputData[i] >= inputData[i - 2])
						&& (inputData[i] >= inputData[i - 3])
						&& (inputData[i] > inputData[i + 1])
						&& (inputData[i] > inputData[i + 2])
						&& (inputData[i] > inputData[i + 3])) {
					max = inputData[i];
					maxPos = i;
				}
			}
			pos = maxPos - startPos;
			value = max;
		}
	}
	
	/**
	 * Table-driven 8-bit CRC over decoded bytes.
	 */
	static class CRC {
		private static final char [] CRC8_CCITT = 
				{0,7,14,9,28,27,18,21,56,63,54,49,36,35,42,45,112,119,126,121,108,107,98,101,
		72,79,70,65,84,83,90,93,224,231,238,233,252,251,242,245,216,223,214,209,196,195,
		202,205,144,151,158,153,140,139,130,133,168,175,166,161,180,179,186,189,199,192,
		201,206,219,220,213,210,255,248,241,246,227,228,237,234,183,176,185,190,171,172,
		165,162,143,136,129,134,147,148,157,154,39,32,41,46,59,60,53,50,31,24,17,22,3,4,
		13,10,87,80,89,94,75,76,69,66,111,104,97,102,115,116,125,122,137,142,135,128,149,
		146,155,156,177,182,191,184,173,170,163,164,249,254,247,240,229,226,235,236,193,
		198,207,200,221,218,211,212,105,110,103,96,117,114,123,124,81,86,95,88,77,74,67,68,
		25,30,23,16,5,2,11,12,33,38,47,40,61,58,51,52,78,73,64,71,82,85,92,91,118,113,120,
		127,106,109,100,99,62,57,48,55,34,37,44,43,6,1,8,15,26,29,20,19,174,169,160,167,178,
		181,188,187,150,145,152,159,138,141,132,131,222,217,208,215,194,197,204,203,230,225,232,
		239,250,253,244,243};

		/**
		 * Starts from zero and folds in the first length entries of buffer; a length of zero
		 * returns zero.
		 */
		public static char getCRC8_CCITT(char [] buffer, int length) {
			char CRC;
			int i;

			CRC = 0;

			for(i = 0; i < length; i++)
			{
				// Each step looks up the table at the current CRC XOR the next byte, so byte
				// values must stay below 256.
				CRC = (char) CRC8_CCITT[(int) (CRC ^ buffer[i])];
			}
			return CRC;
		}
	}
}
