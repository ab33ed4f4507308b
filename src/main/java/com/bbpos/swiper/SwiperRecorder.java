/*
 * Records a card swipe as audio from the microphone on a worker thread and turns it into decoded
 * card fields. run waits for power-up, raises the music volume and plays a wav file through
 * MediaPlayer while AudioRecord captures 0.1 s blocks. When a header is expected, 2 s of audio
 * decide between G3 and G2 and so which file plays; after a charge-up wait and a background-energy
 * threshold it waits for a block whose filtered energy crosses that threshold. The swipe blocks go
 * to SwiperDecoder, and the results land in fields read through the getters. Every state is stored
 * in recorderState and sent as a broadcast; stopRecorder only flips volatile flags, and the worker
 * releases player, recorder and volume itself.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Implements Runnable so a caller runs it on its own thread, and listens to the prepared and error
 * callbacks of the players it creates.
 */
final class SwiperRecorder implements Runnable, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {
	/**
	 * Runs move from IDLE through the recording and decoding states; FAIL_TO_START, ERROR,
	 * INTERRUPTED, TIMEOUT, NO_DEVICES_DETECTED and the DECODE_CARD results end a run through
	 * stopRecorderWithState.
	 */
	enum RecorderState {
		IDLE,
		FAIL_TO_START,
		ERROR,
		INTERRUPTED,

		TIMEOUT,
		NO_DEVICES_DETECTED,

		RECORDING_HEADER,
		RECORDING_CARD,

		DECODING_HEADER,
		DECODING_CARD,

		DECODE_HEADER_SUCCESS,
		DECODE_HEADER_FAIL,
		DECODE_CARD_SUCCESS,
		DECODE_CARD_FAIL,
	}
	
	/**
	 * Used as the action for every state broadcast, including the RECORDING_CARD and DECODING_CARD
	 * progress states, not only for stops.
	 */
	static final String INTENT_ACTION_STOP_RECORDING = "com.bbpos.swiper.STOP_RECORDING";
	
	/**
	 * Values held in deviceType and compared with the result of SwiperDecoder.getDeviceType in
	 * decodeHeader.
	 */
	private static final int DEVICE_TYPE_UNKNOWN = 0;
	private static final int DEVICE_TYPE_G2 = 1;
	private static final int DEVICE_TYPE_G3 = 2;
	private static final int DEVICE_TYPE_MAGGIE = 3;
	private static final int INPUT_FILE_LENGTH = 126;
	private static final String OUTPUT_FILE = "Track.raw";

	/**
	 * 8820 bytes is 4410 16-bit samples, which is 0.1 s at 44100 Hz; every read and every buffer
	 * row uses this block size.
	 */
	private static final int bufferLengthInBytes = 8820;
	private static final int bufferLengthInShorts = bufferLengthInBytes / 2;
	/**
	 * The durations here are counted in 0.1 s blocks: 20 is 2 s of header, 15 and 2 are 1.5 s and
	 * 0.2 s of charge-up, and 1200 is about 120 s before a swipe timeout.
	 */
	private static final int headerDetectTime = 20;
	private static final int chargeUpMaxTime = 15;
	private static final int chargeUpMinTime = 2;
	private static final int swipeTimeout = 1200;
	/**
	 * Capture ends when swipeCount exceeds this value, which is after six blocks counting the
	 * trigger block.
	 */
	private static final int swipeMaxTime = 5;

	private static final int samplingRate = 44100;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	/**
	 * Static and shared by all instances: an absolute energy floor that a block must also exceed
	 * before a swipe is considered started.
	 */
	private static double minThreshold = 300000;
	/**
	 * Multiplier applied to the mean background energy in calThreshold.
	 */
	private static final double thresholdScaleFactor = 50;
	
	private DataOutputStream in_dos;
	private DataOutputStream out_dos;
	private DataOutputStream out_dos_temp;
	private MediaPlayer mediaPlayer;
	private AudioRecord audioRecorder;
	private AudioManager audioManager;
	private Thread createThread;
	private Context context;

	/**
	 * Volatile because stopRecorder clears it from another thread while the loops in run poll it.
	 */
	private volatile boolean isRunning;
	private int maxVolume;
	private int preSetVol;
	private long powerUpTime;
	private String saveDir;

	private String input_file_version;
	private String input_file_antiphase;
	private String input_file_inphase;

	private String encTrack = "";
	private String ksn = "";
	private String maskedPAN = "";
	private String expiryDate = "";
	private String partialTrack = "";
	private String formatID = "";
	/**
	 * Set only by decodeCardData, so it stays null until a card decode has run.
	 */
	private SwiperController.DecodeResult decodeResult;
	
	private int deviceType = DEVICE_TYPE_UNKNOWN;
	
	/**
	 * Volatile so that getRecorderState, called on another thread, sees the states written by the
	 * worker.
	 */
	private volatile RecorderState recorderState = RecorderState.IDLE;

	private static final String LOG_TAG = "com.bbpos.swiper.SwiperAPI";
	/**
	 * All of these switches are private and start false; DEBUG_MODE gates every call to log.
	 */
	private boolean DEBUG_MODE = false;
	private boolean WRITE_WAVE = false;
	private boolean LOG_PLAYER = false;
	private boolean HAS_HEADER = false;
	private boolean ANTI_PHASE = false;

	private void log(String msg) {
		if (DEBUG_MODE)
			Log.d(LOG_TAG, msg);
	}

	/**
	 * Derives both file names from the version string, for example "2" gives "inphase2.wav" and
	 * "outphase2.wav" in the app's external files folder, and snapshots the music stream's maximum
	 * and current volume; the current value is what resetVolume restores.
	 */
	public SwiperRecorder(Context context, long powerUpTime, Thread createThread, String inputFileVersion) {
		isRunning = true;
		this.context = context;
		this.powerUpTime = powerUpTime;
		this.createThread = createThread;
		input_file_version = inputFileVersion;
		input_file_antiphase = "outphase" + input_file_version + ".wav";
		input_file_inphase = "inphase" + input_file_version + ".wav";
		saveDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + context.getPackageName() + "/files";

		/* Get max volume and current volume */
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		preSetVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// On these two Motorola models the target playback volume is one step below the stream
		// maximum.
		if (manufacturer.equalsIgnoreCase("motorola")) {
			if (model.equalsIgnoreCase("milestone")) {
				maxVolume -= 1;
			} else if (model.equalsIgnoreCase("droid2")) {
				maxVolume -= 1;
			}
		}
		
		// minThreshold is static, so this assignment affects every instance in the process.
		if (Build.MODEL.equalsIgnoreCase("GT-P7510")) {
			minThreshold = 300000;
		}
	}
	
	/**
	 * Only sets flags; the worker notices the cleared isRunning at its next check, then releases
	 * resources and broadcasts INTERRUPTED itself.
	 */
	void stopRecorder() {
		recorderState = RecorderState.INTERRUPTED;
		isRunning = false;
	}
	
	RecorderState getRecorderState() {
		return recorderState;
	}

	/**
	 * The order matters: the player is created before the recorder, the volume is raised before
	 * recording starts, and recording starts before playback. Every failure ends in
	 * stopRecorderWithState, either here or inside the called helper, which is why some branches
	 * just return.
	 */
	public void run() {
		if (!waitForPowerup()) {
			stopRecorderWithState(RecorderState.FAIL_TO_START, "Failed to start.");
			return;
		}
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			stopRecorderWithState(RecorderState.FAIL_TO_START, "SD card is not available.");
			return;
		}
		
		// Optional dumps of the raw input, the decoded block set and the swipe blocks, written
		// only while WRITE_WAVE is set.
		if (WRITE_WAVE) {
			in_dos = AudioCommon.getOutputStream(saveDir, "InputTrack.raw");
			out_dos = AudioCommon.getOutputStream(saveDir, "DataTrack.raw");
			out_dos_temp = AudioCommon.getOutputStream(saveDir, "TempTrack.raw");
		}

		/* play inphase or antiphase */
		if (HAS_HEADER) {						// G2 or G3
			log("G2 or G3");
			// With a header the type stays unknown until detectDeviceVersion, so createMediaPlayer
			// picks the outphase file, because only DEVICE_TYPE_G2 selects inphase.
			deviceType = DEVICE_TYPE_UNKNOWN;
		}
		else if (ANTI_PHASE) {					// G3
			log("G3");
			deviceType = DEVICE_TYPE_G3;
		}
		else {									// G2
			log("G2");
			// With the switches as initialised, this G2 branch is the one taken.
			deviceType = DEVICE_TYPE_G2;
		}

		// Returns without broadcasting because createMediaPlayer has already broadcast the failure
		// or the interruption.
		if (!createMediaPlayer(deviceType)) {
			return;
		}
		
		if (!createAudioRecorder()) {
			stopRecorderWithState(RecorderState.FAIL_TO_START, "Failed to create audio recorder.");
			return;
		}
		setMaxVolume();
		if (!startAudioRecorder()) {
			stopRecorderWithState(RecorderState.FAIL_TO_START, "Failed to start audio recorder");
			return;
		}
		startMediaPlayer();

		if (HAS_HEADER) {
			// detectDeviceVersion broadcasts its own failures before returning false.
			if (!detectDeviceVersion()) {
				return;
			}
		}

		if (!waitForChargeUp()) {
			return;
		}
		
		readCardData();
	}

	/**
	 * Sleeps powerUpTime milliseconds before any audio is touched; zero or a negative value skips
	 * the wait, and an interrupt during the sleep makes run report FAIL_TO_START.
	 */
	private boolean waitForPowerup() {
		log("waiting " + powerUpTime + "ms to power up device...");
		if (powerUpTime > 0) {
			try {
				Thread.sleep(powerUpTime);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	private boolean createMediaPlayer(int deviceType) {
		// Only G2 uses the inphase file; both unknown and G3 use the outphase file.
		String filename = (deviceType == DEVICE_TYPE_G2)?input_file_inphase:input_file_antiphase;
		if (!checkInputFile(filename)) {
			return false;
		}
		if (!createMediaPlayer(filename)) {
			stopRecorderWithState(RecorderState.FAIL_TO_START, "Failed to create media player.");
			return false;
		}
		return true;
	}

	/**
	 * Without a creating thread the file is taken as ready. Otherwise it polls every 100 ms, for
	 * up to 8000 ms (80 polls), until the file reaches the expected byte count or the creating
	 * thread has ended. It returns true even when the 8 s run out, and false only on interruption,
	 * after broadcasting INTERRUPTED.
	 */
	private boolean checkInputFile(String filename) {
		if (createThread == null) {
			log(filename + " is created!");
			return true;
		}
		else {
			int fileLength = 11113244;
			log("fileLength: " + fileLength);

			File file = new File(saveDir + "/" + filename);
			log("file.length(): " + file.length());

			if (file.length() == fileLength) {
				log(filename + " is created!");
				return true;
			} else {
				log("creating " + filename + "...");
				long maxSleepTime = 8000;
				long sleepTime = 100;
				// i counts elapsed milliseconds in steps of sleepTime.
				for (int i = 0; i < maxSleepTime; i += sleepTime) {
					if (!isRunning) {
						log("Interrupted at checkInputFile!");
						stopRecorderWithState(RecorderState.INTERRUPTED, "Interrupted.");
						return false;
					}
					
					if (!createThread.isAlive() || (file.length() == fileLength)) {
						log(filename + " created: " + file.length() + "/" + fileLength + "(" + sleepTime + "ms)");
						return true;
					}
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						log("Interrupted at checkInputFile!");
						stopRecorderWithState(RecorderState.INTERRUPTED, "Interrupted.");
						return false;
					}
				}
				log(filename + " created: " + file.length() + "/" + fileLength + "(" + maxSleepTime + "s)");
				return true;
			}
		}
	}

	/**
	 * Records 20 blocks (2 s) while the outphase file plays and decodes them as a header. G3 keeps
	 * the outphase file, MAGGIE ends the run with NO_DEVICES_DETECTED, and any other result
	 * switches to G2 by replacing the player with one on the inphase file.
	 */
	private boolean detectDeviceVersion() {
		recorderState = RecorderState.RECORDING_HEADER;
		log("===== Get first 2s to detect device =====");
		
		short[][] headerBuffer = new short[headerDetectTime][bufferLengthInShorts];
		short[] input = new short[bufferLengthInShorts];
		int numShortsRead;
		int headerBufferCount = 0;
		for (int t = 0; t < headerDetectTime; t++) {
			if (!isRunning) {
				log("Interrupted at detectDeviceVersion!");
				stopRecorderWithState(RecorderState.INTERRUPTED, "Interrupted.");
				return false;
			}
			numShortsRead = audioRecorder.read(input, 0, bufferLengthInShorts);
			if (numShortsRead < 0) {
				stopRecorderWithState(RecorderState.FAIL_TO_START, "Failed to start.");
				return false;
			}
			// Copies only the samples actually read; a short read leaves the rest of that row as
			// zeros.
			System.arraycopy(input, 0, headerBuffer[headerBufferCount], 0, numShortsRead);
			headerBufferCount++;
			if (WRITE_WAVE) {
				AudioCommon.writeAudioData(in_dos, input);
			}
		}

		// headerBufferCount is always 20 here, because every early exit from the loop returns
		// first.
		deviceType = decodeHeader(headerBuffer, headerBufferCount);

 		if (deviceType == DEVICE_TYPE_G3) {
			log("G3 header detected, keep playing antiphase...");
		} else if (deviceType == DEVICE_TYPE_MAGGIE) {
			log("Maggie header detected, show warning...");
			stopRecorderWithState(RecorderState.NO_DEVICES_DETECTED, "No Devices Detected.");
			return false;
		} else {
			log("Header NOT detected, changing to inphase...");
			deviceType = DEVICE_TYPE_G2;
			// The outphase player is stopped and released before the inphase one is built and
			// started.
			stopMediaPlayer();
			if (!createMediaPlayer(deviceType)) {
				return false;
			}
			startMediaPlayer();
		}
		return true;
	}

	/**
	 * Reads and discards blocks while the device charges: 15 blocks (1.5 s) for G2 and 2 blocks
	 * (0.2 s) otherwise. A read error ends the run with FAIL_TO_START and a stop ends it with
	 * INTERRUPTED.
	 */
	private boolean waitForChargeUp() {
		short[] input = new short[bufferLengthInShorts];
		int numShortsRead;
		int chargeUpTime = (deviceType == DEVICE_TYPE_G2)?chargeUpMaxTime:chargeUpMinTime;
		log("===== Charging up for " + (chargeUpTime * 0.1F) + "s =====");
		for (int i = 0; i < chargeUpTime; i++) {
			numShortsRead = audioRecorder.read(input, 0, bufferLengthInShorts);
			if (numShortsRead < 0) {
				stopRecorderWithState(RecorderState.FAIL_TO_START, "Failed to start.");
				return false;
			}
			if (!isRunning) {
				log("Interrupted at waitForChargeUp!");
				stopRecorderWithState(RecorderState.INTERRUPTED, "Interrupted.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Measures background energy over ten band-passed blocks (1 s) and returns the mean times 50;
	 * for example a mean of 8000 gives a threshold of 400000. On a read error or stop it sets
	 * recorderState to ERROR or INTERRUPTED and returns -1, and the caller tests the state, not
	 * the value.
	 */
	private double calThreshold() {
		short[] input = new short[bufferLengthInShorts];
		int numShortsRead = bufferLengthInShorts;
		int times = 10;
		
		short[] curr_input = new short[bufferLengthInShorts];
		short[] prev_input = new short[4];
		double[] curr_output = new double[bufferLengthInShorts];
		double[] prev_output = new double[4];

		// Filters one all-zero block first so that curr_input and curr_output hold a history for
		// the loop to carry over.
		System.arraycopy(input, 0, curr_input, 0, input.length);
		AudioCommon.bandpassFilter(curr_input, prev_input, curr_output, prev_output, numShortsRead);
		
		log("===== Get 1s for calculating threshold =====");
		
		double energy = 0;
		double thresholdEnergy = 0;
		
		// get 1 sec to calculate threshold
		for (int i = 0; i < times; i++) {
			
			// keep the filter history from the previous block
			System.arraycopy(curr_input, curr_input.length - 4, prev_input, 0, 4);
			System.arraycopy(curr_output, curr_output.length - 4, prev_output, 0, 4);
			
			numShortsRead = audioRecorder.read(input, 0, bufferLengthInShorts);
			if (numShortsRead < 0) {
				recorderState = RecorderState.ERROR;
				return -1;
			}
			if (WRITE_WAVE) {
				AudioCommon.writeAudioData(in_dos, input);
			}
			if (!isRunning) {
				recorderState = RecorderState.INTERRUPTED;
				return -1;
			}

			System.arraycopy(input, 0, curr_input, 0, input.length);
			AudioCommon.bandpassFilter(curr_input, prev_input, curr_output, prev_output, numShortsRead);
			
			energy = AudioCommon.calEnergy(curr_output, numShortsRead);
			
			log("energy: " + energy + " numShortsRead: " + numShortsRead);
			thresholdEnergy += energy;
		}
		// Divides the summed energy by the number of blocks to get the mean per block.
		thresholdEnergy = thresholdEnergy / (double) times;
		thresholdEnergy = thresholdEnergy * thresholdScaleFactor;
		log("thresholdEnergy = " + thresholdEnergy);
		
		return thresholdEnergy;
	}

	/**
	 * After the threshold it broadcasts RECORDING_CARD, drops two blocks, then reads blocks until
	 * one has energy above both the measured threshold and minThreshold. From then on every block
	 * is kept, and decoding starts once six blocks from the trigger have arrived; 1200 blocks in
	 * total end the run with TIMEOUT.
	 */
	private void readCardData() {
		double thresholdEnergy = calThreshold();
		if (recorderState == RecorderState.ERROR) {
			stopRecorderWithState(recorderState, "Record failed.");
			return;
		}
		if (recorderState == RecorderState.INTERRUPTED) {
			stopRecorderWithState(recorderState, "Interrupted.");
			return;
		}
		
		short[] input = new short[bufferLengthInShorts];
		int numShortsRead = bufferLengthInShorts;
		
		// start swipe detection
		broadcastState(RecorderState.RECORDING_CARD, "");
		
		/* dump 0.1s 2 times */
		log("===== Drop 1st 0.1s =====");
		numShortsRead = audioRecorder.read(input, 0, bufferLengthInShorts);
		if (numShortsRead < 0) {
			stopRecorderWithState(RecorderState.ERROR, "Record failed.");
			return;
		}
		if (WRITE_WAVE) {
			AudioCommon.writeAudioData(in_dos, input);
		}
		log("===== Drop 2nd 0.1s =====");
		numShortsRead = audioRecorder.read(input, 0, bufferLengthInShorts);
		if (numShortsRead < 0) {
			stopRecorderWithState(RecorderState.ERROR, "Record failed.");
			return;
		}
		if (WRITE_WAVE) {
			AudioCommon.writeAudioData(in_dos, input);
		}
		
		short[] curr_input = new short[bufferLengthInShorts];
		short[] prev_input = new short[4];
		double[] curr_output = new double[bufferLengthInShorts];
		double[] prev_output = new double[4];
		// The second dropped block seeds the filter, and its last four input and output samples
		// become the history for the first live block.
		System.arraycopy(input, 0, curr_input, 0, input.length);
		AudioCommon.bandpassFilter(curr_input, prev_input, curr_output, prev_output, numShortsRead);
		System.arraycopy(curr_input, curr_input.length - 4, prev_input, 0, 4);
		System.arraycopy(curr_output, curr_output.length - 4, prev_output, 0, 4);

		// keeps the last two blocks before the swipe starts
		short[][] inputQueue = new short[2][bufferLengthInShorts];
		// Counts how many quiet blocks the queue holds, from 0 to 2.
		int inputQueueIndex = 0;

		/* start recording data and detect swipe started by energy */
		log("===== Recording started. Waiting for card swipe =====");

		// Eight rows fit the longest capture: two queued blocks, the trigger block and five more,
		// because decoding starts when swipeCount passes 5.
		short[][] wavBuffer = new short[8][bufferLengthInShorts];
		int wavBufferCount = 0;

		boolean swipeStarted = false;
		int swipeTimeoutCount = 0;
		int swipeCount = 0;
		while (isRunning) {
			numShortsRead = audioRecorder.read(input, 0, bufferLengthInShorts);
			if (numShortsRead < 0) {
				inputQueue[0] = null;
				inputQueue[1] = null;
				stopRecorderWithState(RecorderState.ERROR, "Record failed.");
				return;
			}
			
			System.arraycopy(input, 0, curr_input, 0, input.length);
			if (WRITE_WAVE) {
				AudioCommon.writeAudioData(in_dos, curr_input);
			}
			
			// Counts every block, before and after a swipe starts, so the 1200-block limit applies
			// to the whole wait.
			swipeTimeoutCount++;
			if (swipeTimeoutCount >= swipeTimeout) {
				log("RecorderState.TIMEOUT");
				inputQueue[0] = null;
				inputQueue[1] = null;

				stopRecorderWithState(RecorderState.TIMEOUT, "Card swipe Timeout.");
				return;
			}

			AudioCommon.bandpassFilter(curr_input, prev_input, curr_output, prev_output, numShortsRead);
			double energy = AudioCommon.calEnergy(curr_output, numShortsRead);
			if (!swipeStarted) {
				// Both tests must pass, so minThreshold acts as a floor when the measured
				// threshold is low; for example a threshold of 100000 and an energy of 200000 does
				// not start a swipe.
				if ((energy > thresholdEnergy) && (energy > minThreshold)) {
					log("[SWIPE] " + energy);
					swipeStarted = true;
					
					// The queued pre-trigger blocks go first so that the audio before the trigger
					// is kept. Until two quiet blocks have been stored these rows are still the
					// preallocated zero arrays, so zeros are copied.
					if (inputQueue[0] != null) {
						System.arraycopy(inputQueue[0], 0, wavBuffer[wavBufferCount], 0, numShortsRead);
						if (WRITE_WAVE) {
							AudioCommon.writeAudioData(out_dos_temp, inputQueue[0]);
						}
						wavBufferCount++;
						inputQueueIndex--;
					}
					if (inputQueue[1] != null) {
						System.arraycopy(inputQueue[1], 0, wavBuffer[wavBufferCount], 0, numShortsRead);
						if (WRITE_WAVE) {
							AudioCommon.writeAudioData(out_dos_temp, inputQueue[1]);
						}
						wavBufferCount++;
						inputQueueIndex--;
					}
					
					System.arraycopy(curr_input, 0, wavBuffer[wavBufferCount], 0, numShortsRead);
					if (WRITE_WAVE) {
						AudioCommon.writeAudioData(out_dos_temp, curr_input);
					}
					wavBufferCount++;
					swipeCount++;
				}
				else {
					log("energy: " + energy + " numShortsRead: " + numShortsRead);
					// Filter history is carried forward only in this quiet branch; once the swipe
					// has started, energy is only logged.
					System.arraycopy(curr_input, curr_input.length - 4, prev_input, 0, 4);
					System.arraycopy(curr_output, curr_output.length - 4, prev_output, 0, 4);
					
					// With two blocks held, the older is dropped and the newer moves to slot 0, so
					// the queue holds the two latest quiet blocks in time order.
					if (inputQueueIndex == 2) {
						inputQueue[0] = null;
						inputQueue[0] = inputQueue[1];
						inputQueue[1] = null;
						inputQueueIndex--;
					}
					int index;
					// Stores a fresh copy because curr_input is overwritten by the next read.
					short[] tmpin = new short[numShortsRead];
					System.arraycopy(curr_input, 0, tmpin, 0, numShortsRead);
					if (inputQueueIndex == 0) {
						index = 0;
					}
					else {
						index = inputQueueIndex;
					}
					inputQueue[index] = tmpin;
					inputQueueIndex++;
				}
			}
			else {
				log("[SWIPE] " + energy);
				System.arraycopy(curr_input, 0, wavBuffer[wavBufferCount], 0, numShortsRead);
				if (WRITE_WAVE) {
					AudioCommon.writeAudioData(out_dos_temp, curr_input);
				}
				wavBufferCount++;

				swipeCount++;
				// Example: the trigger block sets swipeCount to 1 and the fifth block after it
				// makes it 6, which starts decoding with up to 8 rows.
				if (swipeCount > swipeMaxTime) {
					log("===== Decoding =====");
					
					RecorderState decodeCardResult = decodeCardData(wavBuffer, wavBufferCount);
					// If stopRecorder ran during decoding, INTERRUPTED is broadcast here, but the
					// decode result below is broadcast after it and becomes the final state.
					if (recorderState == RecorderState.INTERRUPTED) {
						stopRecorderWithState(RecorderState.INTERRUPTED, "Interrupted.");
					}
					// Success is judged from the returned state, while failures are logged from
					// the decodeResult field that decodeCardData set.
					if (decodeCardResult == RecorderState.DECODE_CARD_SUCCESS) {
						log("DecodeResult.DECODE_CARD_SUCCESS");
					} else if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
						log("DecodeResult.DECODE_SWIPE_FAIL");
					} else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
						log("DecodeResult.DECODE_CRC_FAIL");
					} else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
						log("DecodeResult.DECODE_INVALID_INPUT");
					} else {
						log("DecodeResult.DECODE_UNKNOWN_ERROR");
					}
					stopRecorderWithState(decodeCardResult, "");
					return;
					
				}
			}
		}
		
		// Reached only when stopRecorder cleared isRunning, because every other exit returns
		// inside the loop.
		if (!isRunning) {
			inputQueue[0] = null;
			inputQueue[1] = null;
			stopRecorderWithState(RecorderState.INTERRUPTED, "Interrupted.");
		}
	}

	/**
	 * Joins the first count rows into one array of count × 4410 samples; the length check stops
	 * copying once that many rows are in, so later rows of wavBuffer are skipped. Example: count 6
	 * gives 26460 samples from rows 0 to 5.
	 */
	private short[] toArray(short[][] buffer, int count) {
		short[] output = new short[bufferLengthInShorts * count];

		int outBufferSize = 0;
		int lengthOfOutBuffer = output.length;
		for (short[] shortBuffer : buffer) {
			if (outBufferSize < lengthOfOutBuffer) {
				System.arraycopy(shortBuffer, 0, output, outBufferSize,
						shortBuffer.length);
				outBufferSize += shortBuffer.length;
			}
		}
		return output;
	}

	/**
	 * Decodes the 2 s header by calling SwiperDecoder.decode with 0 and accepts a device type only
	 * when the result has at least 11 chars and starts with a NUL char. Any other result,
	 * including length 0 or 1, gives DEVICE_TYPE_UNKNOWN, which detectDeviceVersion treats as G2.
	 */
	private int decodeHeader(short[][] buffer, int bufferCount) {
		int result = DEVICE_TYPE_UNKNOWN;
		log("[SwiperRecorder] decodeHeader");
		recorderState = RecorderState.DECODING_HEADER;
		short[] hBuffer = toArray(buffer, bufferCount);
		char[] ucResult = SwiperDecoder.decode(hBuffer, 0);
		log("Device Type: " + SwiperDecoder.getDeviceType(ucResult));
		
		if (ucResult.length <= 1) {
			result = DEVICE_TYPE_UNKNOWN;
		}
		else if (ucResult.length >= 11 && ucResult[0] == '\0') {
			result = SwiperDecoder.getDeviceType(ucResult);
		}
		return result;
	}

	/**
	 * Broadcasts DECODING_CARD, decodes the blocks with SwiperDecoder.decode and 1, and maps the
	 * result: empty gives DECODE_UNKNOWN_ERROR, and a single char is an error code passed to
	 * getDecodeError. A longer result is split into six fields; success needs all of them
	 * non-null, otherwise decodeResult becomes DECODE_UNKNOWN_ERROR, DECODE_CARD_FAIL is returned,
	 * and the parsed fields stay in place.
	 */
	private RecorderState decodeCardData(short[][] buffer, int bufferCount) {
		RecorderState result = RecorderState.DECODE_CARD_FAIL;
		log("RecorderState.DECODING_CARD");
		broadcastState(RecorderState.DECODING_CARD, "");
		
		short[] cBuffer = toArray(buffer, bufferCount);
		char[] ucResult = SwiperDecoder.decode(cBuffer, 1);
		
		if (WRITE_WAVE) {
			AudioCommon.writeAudioData(out_dos, cBuffer);
		}
		
		if (ucResult.length == 0) {
			decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
			result = RecorderState.DECODE_CARD_FAIL;
		}
		else if (ucResult.length == 1) {
			decodeResult = SwiperDecoder.getDecodeError(ucResult[0]);
			result = RecorderState.DECODE_CARD_FAIL;
		}
		else {
			decodeResult = SwiperController.DecodeResult.DECODE_SUCCESS;
			encTrack = SwiperDecoder.getEncTrack(ucResult);
			ksn = SwiperDecoder.getKSN(ucResult);
			formatID = SwiperDecoder.getFormatID(ucResult);
			maskedPAN = SwiperDecoder.getMaskedPAN(ucResult);
			expiryDate = SwiperDecoder.getExpiryDate(ucResult);
			partialTrack = SwiperDecoder.getPartialTrack(ucResult);
			
			log("=========== Card Result ===========");
			log("formatID: " + formatID);
			log("encTrack: " + encTrack);
			log("ksn: " + ksn);
			log("maskedPAN: " + maskedPAN);
			log("expiryDate: " + expiryDate);
			log("partialTrack: " + partialTrack);
			log("===================================");

			if ((encTrack == null) || (ksn == null) || (formatID == null) 
					|| (maskedPAN == null) || (expiryDate == null) || (partialTrack == null)) {
				decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
				result = RecorderState.DECODE_CARD_FAIL;
			}
			else {
				result = RecorderState.DECODE_CARD_SUCCESS;
			}
		}
		return result;
	}
	
	/**
	 * Clears isRunning first so the loops end, releases player, recorder and volume, and only then
	 * broadcasts, so a receiver of the intent finds the audio already released.
	 */
	private void stopRecorderWithState(RecorderState state, String message) {
		log("stopRecorderWithState: " + state);
		isRunning = false;
		cleanResources();
		log("cleanResources: completed");
		broadcastState(state, message);
	}

	/**
	 * Stores the state before sending, so getRecorderState already returns it when the broadcast
	 * arrives; the intent carries only the action and the message extra.
	 */
	private void broadcastState(RecorderState state, String message) {
		recorderState = state;
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_STOP_RECORDING);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Stops the player first, then the recorder, then restores the volume and closes the dumps;
	 * each step copes with resources that were already cleared.
	 */
	private void cleanResources() {
		stopMediaPlayer();
		stopAudioRecorder();
		resetVolume();
		if (WRITE_WAVE) {
			closeSwiperOutputStream();
		}
	}

	/**
	 * A failed close is printed and skips the remaining closes, leaving those streams set.
	 */
	private void closeSwiperOutputStream() {
		try {
			if (in_dos != null) {
				in_dos.close();
				in_dos = null;
			}
			if (out_dos != null) {
				out_dos.close();
				out_dos = null;
			}
			if (out_dos_temp != null) {
				out_dos_temp.close();
				out_dos_temp = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* MediaPlayer */
	private Thread isPlayingThread = null;

	/**
	 * Releases any previous player, then builds one on the file path with MediaPlayer.create,
	 * which returns a prepared player or null when the file cannot be opened. The logging thread
	 * is built only when LOG_PLAYER is set and is started by startMediaPlayer.
	 */
	private boolean createMediaPlayer(String inputFile) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		Uri path = Uri.parse(saveDir + "/" + inputFile);
		mediaPlayer = MediaPlayer.create(context, path);
		if (mediaPlayer == null) {
			return false;
		}
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);

		if (LOG_PLAYER && isPlayingThread == null) {
			isPlayingThread = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							Log.d(LOG_TAG + "mediaPlayer",
									"isPlaying: " + mediaPlayer.isPlaying());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return true;
	}

	/**
	 * Does nothing when no player exists, so it is only useful right after a successful
	 * createMediaPlayer.
	 */
	private void startMediaPlayer() {
		if (mediaPlayer != null) {
			log("MediaPlayer START");
			mediaPlayer.start();

			if (LOG_PLAYER && isPlayingThread != null) {
				isPlayingThread.start();
			}
		}
	}

	/**
	 * Stops and releases the player and clears the field, so a second call from cleanResources
	 * does nothing.
	 */
	private void stopMediaPlayer() {
		if (mediaPlayer != null) {
			log("MediaPlayer STOP");
			if (LOG_PLAYER && isPlayingThread != null) {
				isPlayingThread.stop();
			}

			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Only logs, and only for the player currently held.
	 */
	public void onPrepared(MediaPlayer mp) {
		if (mp.equals(mediaPlayer)) {
			log("MediaPlayer.onPrepared: MediaPlayer is ready for playback");
		}
	}

	/**
	 * Returning false reports the error as unhandled to MediaPlayer; the recording run itself is
	 * not stopped here.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp.equals(mediaPlayer)) {
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				log("MediaPlayer.onError: MEDIA_ERROR_UNKNOWN (" + extra + ")");
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				log("MediaPlayer.onError: MEDIA_ERROR_SERVER_DIED (" + extra
						+ ")");
				break;
			}
		}
		return false;
	}

	/**
	 * The buffer size is samplingRate × 10 = 441000 bytes, which holds 220500 16-bit mono samples,
	 * about 5 s at 44100 Hz, far more than each 4410-sample read.
	 */
	private boolean createAudioRecorder() {
		if (audioRecorder != null) {
			audioRecorder.stop();
			audioRecorder.release();
		}
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, channelConfiguration, audioEncoding, samplingRate * 10);
		if (audioRecorder == null) {
			log("audioRecorder is null");
			return false;
		}
		if (audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			log("audioRecorder STATE_UNINITIALIZED");
			return false;
		}
		return true;
	}

	/**
	 * startRecording is called only on a recorder that reports an initialised state.
	 */
	private boolean startAudioRecorder() {
		if (audioRecorder == null) {
			return false;
		}
		if (audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			return false;
		}
		audioRecorder.startRecording();
		return true;
	}

	/**
	 * stop is skipped for an uninitialised recorder, but the recorder is always released and the
	 * field cleared.
	 */
	private void stopAudioRecorder() {
		if (audioRecorder != null) {
			if (audioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
				audioRecorder.stop();
			}
			audioRecorder.release();
			audioRecorder = null;
		}
	}

	/**
	 * Changes the volume only when it differs from maxVolume, passing FLAG_VIBRATE as the only
	 * flag.
	 */
	private void setMaxVolume() {
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
					AudioManager.FLAG_VIBRATE);
		}
	}

	/**
	 * Restores the music volume captured in the constructor, and only when it differs from the
	 * current level.
	 */
	private void resetVolume() {
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != preSetVol) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, preSetVol,
					AudioManager.FLAG_VIBRATE);
		}
	}
	
	/**
	 * The card getters return empty strings until decodeCardData splits a result; after a failed
	 * split some of them may be null.
	 */
	String getEncTrack() {
		return encTrack;
	}

	String getKsn() {
		return ksn;
	}

	String getFormatID() {
		return formatID;
	}

	String getMaskedPAN() {
		return maskedPAN;
	}

	String getExpiryDate() {
		return expiryDate;
	}
	
	String getPartialTrack() {
		return partialTrack;
	}
	
	/**
	 * Null until decodeCardData has run.
	 */
	SwiperController.DecodeResult getDecodeResult() {
		return decodeResult;
	}
}
