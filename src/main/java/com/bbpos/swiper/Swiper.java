/*
 * Drives an audio-jack card reader through a state machine: starting moves it from idle to waiting
 * for a device, a detector thread's broadcast moves it to recording, and the recorder thread's
 * broadcasts move it to decoding and then back to idle with a result, error, timeout or
 * interruption sent to the listener. Both worker threads report only through broadcasts handled by
 * the inner ServiceReceiver. Each terminal listener callback first calls resetSwiper, which
 * returns to idle and unregisters that receiver. On construction, a separate thread prepares tone
 * WAV files in app external storage, and its thread reference is handed to each new recorder.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

final class Swiper {

	/**
	 * Current phase, changed only by this class; start and stop methods branch on it, so it must
	 * be set before a worker thread is started.
	 */
	private SwiperController.SwiperControllerState state;

	private Context context;
	private SwiperController.SwiperStateChangedListener stateChangedListener;

	private boolean detectDeviceChange;
	/**
	 * Time when the last recording ended, in milliseconds; 0 means nothing has ended yet, so
	 * startRecorder adds no power-up wait.
	 */
	private long endTime = 0;
	private static final long BLACKBERRY_OUTPUT = 3L;

	private ServiceReceiver serviceReceiver;
	private RouteChangeReceiver routeChangeReceiver;
	private SwiperDetector detector;
	private SwiperRecorder recorder;

	private ToneGenerator toneGenerator;
	/**
	 * Volatile because the tone thread clears it when it finishes, while deleteSwiper and
	 * startRecorder read it from another thread.
	 */
	private volatile Thread createThread;
	private Thread detectThread, recordThread;

	private static final int INPUT_FILE_LENGTH = 126;
	/**
	 * Embedded in both tone file names, and removeUnusedFiles keeps only names containing it, so
	 * changing it makes existing tone files get deleted and recreated.
	 */
	static final String INPUT_FILE_VERSION = "1101301";
	static final String INPUT_FILE_INPHASE = "inphase"+INPUT_FILE_VERSION+".wav";
	static final String INPUT_FILE_ANTIPHASE = "outphase"+INPUT_FILE_VERSION+".wav";

	private static final String LOG_TAG = "com.bbpos.swiper.SwiperAPI";
	private boolean DEBUG_MODE = false;

	private boolean HAS_HEADER = false;
	private boolean ANTI_PHASE = false;
	private static final int HEADSET_PLUGGED = 1;
	private static final int HEADSET_UNPLUGGED = 0;
	private static final int MICROPHONE_PRESENT = 1;

	private void log(String msg) {
		if (DEBUG_MODE) {
			Log.d(LOG_TAG, msg);
		}
	}

	public Swiper(Context context, SwiperController.SwiperStateChangedListener listener) {
		state = SwiperController.SwiperControllerState.STATE_IDLE;

		this.context = context;
		this.stateChangedListener = listener;
		detectDeviceChange = false;

		// output system info for debug purpose.
		if (DEBUG_MODE) {
			log("============================");
			log("MANUFACTURER: " + Build.MANUFACTURER);
			log("BRAND       : " + Build.BRAND);
			log("PRODUCT     : " + Build.PRODUCT);
			log("MODEL       : " + Build.MODEL);
			log("============================");
		}

		// Tone frequency argument for the generator; three specific device models get 7 instead of
		// 5.
		int freq = 5;
		if ((Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL
				.equalsIgnoreCase("MB860"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL
						.equalsIgnoreCase("DROID X2"))
				|| (Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL
						.equalsIgnoreCase("MB855"))) {
			freq = 7;
		}
		log("freq: " + freq);
		// Tone files go under the app's private folder on external storage, which the generator
		// only uses when that storage is mounted.
		String saveDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data/"
				+ context.getPackageName() + "/files";
		toneGenerator = new ToneGenerator(saveDir, freq);
		createThread = new Thread(toneGenerator);
		createThread.start();
	}

	/**
	 * Background job that removes stale files in the save folder and writes the needed tone WAV
	 * files, skipping any that already exist. If storage is unmounted, it does nothing except mark
	 * itself finished.
	 */
	private class ToneGenerator implements Runnable {

		/**
		 * Volatile because stop() is called from another thread; it is checked only before each
		 * file is created, so a tone already being written runs to completion.
		 */
		private volatile boolean isRunning = true;
		private String saveDir;
		private int freq;

		public ToneGenerator(String saveDir, int freq) {
			this.saveDir = saveDir;
			this.freq = freq;
		}

		public void stop() {
			isRunning = false;
		}

		public void run() {

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				removeUnusedFiles();
				// With both flags false, only the in-phase file is created; with HAS_HEADER set,
				// both files are created, anti-phase first.
				if (HAS_HEADER) {
					create(AudioCommon.ToneType.ANTI_PHASE, freq);
					create(AudioCommon.ToneType.IN_PHASE, freq);
				} else {
					if (ANTI_PHASE) {
						create(AudioCommon.ToneType.ANTI_PHASE, freq);
					} else {
						create(AudioCommon.ToneType.IN_PHASE, freq);
					}
				}

			}

			isRunning = false;
			// Clearing the shared reference tells later readers that tone creation is over, so
			// deleteSwiper has nothing to join and new recorders get null.
			createThread = null;
		}

		private void create(AudioCommon.ToneType type, int freq) {
			if (!isRunning) {
				log("Tone5kGenerator: [STOP] deleteSwiper is called");
				return;
			}

			String filename = "";
			if (type == AudioCommon.ToneType.ANTI_PHASE) {
				filename = INPUT_FILE_ANTIPHASE;
			} else {
				filename = INPUT_FILE_INPHASE;
			}

			// An existing file with the current versioned name is reused as is; its contents are
			// not checked.
			File file = new File(saveDir + "/" + filename);
			if (file.exists()) {
				log("Tone5kGenerator: " + filename + " exists!");
				return;
			}

			log("Tone5kGenerator: [START] creating " + filename);

			long startTime = System.currentTimeMillis();
			AudioCommon.createTone(saveDir, filename, INPUT_FILE_LENGTH, type,
					freq);
			long endTime = System.currentTimeMillis();
			log("Tone5kGenerator: [END] creating " + filename + " ("
					+ ((endTime - startTime) / 1000.0) + "s)");
		}

		// only keep correct file
		private void removeUnusedFiles() {
			log("Tone5kGenerator: [START] removing files: ");
			long startTime = System.currentTimeMillis();
			File file = new File(saveDir);

			// A file is deleted unless its name ends in "Track" or contains the current version.
			// For example, "inphase1101301.wav" is kept and an "inphase" file with an older
			// version number is removed.
			FilenameFilter ff = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.endsWith("Track")) {
						return false;
					} else if (filename.contains(INPUT_FILE_VERSION)) {
						return false;
					} else {
						return true;
					}
				}
			};

			File[] files = file.listFiles(ff);
			// listFiles returns null when the folder does not exist yet, so on first run nothing
			// is deleted.
			if (files != null) {
				for (File f : files) {
					log(f.getName());
					f.delete();
				}
			}

			long endTime = System.currentTimeMillis();
			log("Tone5kGenerator: [END] removing files ("
					+ ((endTime - startTime) / 1000.0) + "s)");

		}
	}

	/**
	 * Ignored unless idle, so calling it twice while a session is running has no effect.
	 */
	void startSwiper() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			registerServiceReceiver();
			startDetector();
		}
	}

	/**
	 * Stops whichever worker belongs to the current phase and waits for its thread, then returns
	 * to idle; no listener callback is made.
	 */
	void stopSwiper() {
		if (state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			stopDetector();
		} else if (state == SwiperController.SwiperControllerState.STATE_RECORDING
				|| state == SwiperController.SwiperControllerState.STATE_DECODING) {
			stopRecorder();
		}

		resetSwiper();
	}

	SwiperController.SwiperControllerState getSwiperState() {
		return state;
	}

	/**
	 * Registering a null receiver registers nothing and returns the last sticky headset-plug
	 * broadcast. The device counts as present only when the state extra is plugged and the
	 * microphone extra is present, so headphones without a microphone return false.
	 */
	boolean isDevicePresent() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
		Intent stickyIntent = context.registerReceiver(null, intentFilter);

		if (stickyIntent == null)
			return false;

		int headsetState = stickyIntent.getExtras().getInt("state");
		int microphoneState = stickyIntent.getExtras().getInt("microphone");
		if (headsetState == HEADSET_PLUGGED
				&& microphoneState == MICROPHONE_PRESENT) {
			return true;
		} else {
			return false;
		}
	}

	boolean detectDeviceChange() {
		return this.detectDeviceChange;
	}

	/**
	 * Registers a route receiver only on a change from false to true and unregisters it on a
	 * change from true to false, so repeated calls with the same value never register twice.
	 */
	void setDetectDeviceChange(boolean detectDeviceChange) {
		if (this.detectDeviceChange != detectDeviceChange) {
			if (detectDeviceChange == true) {
				routeChangeReceiver = new RouteChangeReceiver();

				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				context.registerReceiver(routeChangeReceiver, intentFilter);
			} else {
				if (this.detectDeviceChange) {
					if (routeChangeReceiver != null) {
						context.unregisterReceiver(routeChangeReceiver);
						routeChangeReceiver = null;
					}
				}
			}
		}
		this.detectDeviceChange = detectDeviceChange;
	}

	/**
	 * Tear-down for the whole object: stops any session, drops the route receiver, asks the tone
	 * job to stop and blocks until its thread exits. If a tone file is being written, the caller
	 * waits for that write to finish.
	 */
	void deleteSwiper() {
		log("deleteSwiper()");

		if (state != SwiperController.SwiperControllerState.STATE_IDLE) {
			stopSwiper();
		} else {
			resetSwiper();
		}

		if (routeChangeReceiver != null) {
			context.unregisterReceiver(routeChangeReceiver);
			routeChangeReceiver = null;
		}

		if (toneGenerator != null) {
			toneGenerator.stop();
		}

		try {
			Thread thread = createThread;
			if (thread != null && thread.isAlive()) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only resets the phase and the service receiver; worker threads are not stopped here, so
	 * callers that still have one running stop it first.
	 */
	private void resetSwiper() {
		log("resetSwiper()");

		state = SwiperController.SwiperControllerState.STATE_IDLE;

		unregisterServiceReceiver();

		System.gc();
	}

	/**
	 * Runs when the detector reports a device. A call during recording or decoding is ignored.
	 */
	private void startRecorder() {

		if (state == SwiperController.SwiperControllerState.STATE_RECORDING
				|| state == SwiperController.SwiperControllerState.STATE_DECODING) {
			return;
		}
		log("startRecorder()");

		log("===== FSK output =====");
		long powerUpTime = 0;
		log("endTime = " + endTime);
		// wait until 3 s have passed since the last recording ended
		if (endTime > 0) {
			long timeDiff = System.currentTimeMillis() - endTime;
			log("timeDiff = " + timeDiff);
			log("bbOutput = 3000");
			// Example: if the last recording ended 1200 ms ago, powerUpTime is 3000 - 1200 = 1800
			// ms; after 3000 ms or more it is 0.
			if (timeDiff < 3000) {
				powerUpTime = 3000 - timeDiff;
			} else {
				powerUpTime = 0;
			}
		}

		log("powerUpTime = " + powerUpTime);

		// Waits for any earlier recorder thread to finish before replacing the recorder field, so
		// two recorders never run at once.
		stopRecorder();

		// The tone thread reference is passed along and is null once tone creation has finished.
		recorder = new SwiperRecorder(context, powerUpTime, createThread,
				INPUT_FILE_VERSION);
		if (recorder == null) {
			onError("Failed to start recorder.");
			return;
		}

		// The phase is set before the thread starts, so broadcasts from the new recorder arrive in
		// the recording phase.
		state = SwiperController.SwiperControllerState.STATE_RECORDING;

		recordThread = new Thread(recorder);
		recordThread.start();
	}

	private void stopRecorder() {
		log("stopRecorder()");

		if (recorder != null) {
			recorder.stopRecorder();
		}

		try {
			if (recordThread != null && recordThread.isAlive()) {
				recordThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void startDetector() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			log("startDetector()");

			// Ends any earlier detector thread before the field is replaced.
			stopDetector();

			detector = new SwiperDetector(context);
			if (detector == null) {
				onError("Failed to start detector");
				return;
			}

			state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
			detectThread = new Thread(detector);
			detectThread.start();
			// The listener is told only after the thread has started and the phase is waiting for
			// a device.
			onWaitingForDevice();
		}
	}

	private void stopDetector() {
		// stopDetector is called only while the detector is still detecting; the join below runs
		// either way.
		if (detector != null && detector.isDetectingForDevice()) {
			detector.stopDetector();
		}

		try {
			if (detectThread != null && detectThread.isAlive()) {
				detectThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void registerServiceReceiver() {
		// The null check keeps the receiver from being registered twice; resetSwiper clears it, so
		// the next start registers a new one.
		if (serviceReceiver == null) {
			serviceReceiver = new ServiceReceiver();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(SwiperDetector.INTENT_ACTION_DEVICE_DETECTED);
			intentFilter.addAction(SwiperRecorder.INTENT_ACTION_STOP_RECORDING);
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			// From API 33 on, the receiver is registered as not exported, so broadcasts from other
			// apps cannot reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(serviceReceiver, intentFilter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(serviceReceiver, intentFilter);
			}

			log("register ServiceReceiver");
		}
	}

	private void unregisterServiceReceiver() {
		if (serviceReceiver != null) {
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;

			log("unregister ServiceReceiver");
		}
	}

	private void onWaitingForDevice() {
		log("onWaitingForDevice()");
		stateChangedListener.onWaitingForDevice();
	}

	private void onWaitingForCardSwipe() {
		log("onWaitingForCardSwipe()");
		stateChangedListener.onWaitingForCardSwipe();
	}

	private void onNoDeviceDetected() {
		log("onNoDeviceDetected()");
		resetSwiper();
		stateChangedListener.onNoDeviceDetected();
	}

	private void onError(String message) {
		log("onError(): " + message);
		resetSwiper();
		stateChangedListener.onError(message);
	}

	private void onInterrupted() {
		log("onInterrupted()");
		resetSwiper();
		stateChangedListener.onInterrupted();
	}

	private void onTimeout() {
		log("onTimeout()");
		resetSwiper();
		stateChangedListener.onTimeout();
	}

	private void onDecodingStart() {
		log("onDecodingStart()");
		state = SwiperController.SwiperControllerState.STATE_DECODING;
		stateChangedListener.onCardSwipeDetected();
	}

	private void onDecodeCompleted() {
		log("onCardDecodeCompleted");

		// Results are read from the recorder before resetSwiper runs.
		String encTracksString = recorder.getEncTrack();
		String ksn = recorder.getKsn();
		String formatID = recorder.getFormatID();

		String maskedPAN = recorder.getMaskedPAN();

		String expiryDate = recorder.getExpiryDate();

		String partialTrack = recorder.getPartialTrack();
		String cardholderName = partialTrack;
		// For format "7", the cardholder name is the part of the partial track before the first
		// '^'. For example, "NAME^REST" gives "NAME". Without a '^', and for any other format, the
		// whole partial track is used.
		if (formatID.equalsIgnoreCase("7")) {

			int endIndex = partialTrack.indexOf("^");
			if (endIndex != -1) {
				cardholderName = partialTrack.substring(0, endIndex);
			}

		}

		resetSwiper();
		HashMap<String, String> decodeData = new HashMap<String, String>();
		decodeData.put("encTrack", encTracksString);
		decodeData.put("ksn", ksn);
		decodeData.put("formatID", formatID);
		decodeData.put("maskedPAN", maskedPAN);
		decodeData.put("cardholderName", cardholderName);
		decodeData.put("expiryDate", expiryDate);
		decodeData.put("partialTrack", partialTrack);
		stateChangedListener.onDecodeCompleted(decodeData);
	}

	private void onDecodeError(SwiperController.DecodeResult state) {
		log("onDecodeError()");
		resetSwiper();
		stateChangedListener.onDecodeError(state);
	}

	/**
	 * Registered only while device-change detection is on; it reports plug and unplug to the
	 * listener in any phase, using the same plugged-with-microphone rule as isDevicePresent.
	 */
	private class RouteChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int headsetState = intent.getExtras().getInt("state");
				int microphoneState = intent.getExtras().getInt("microphone");
				boolean isDevicePresent = false;
				if (headsetState == HEADSET_PLUGGED
						&& microphoneState == MICROPHONE_PRESENT) {
					isDevicePresent = true;
				}

				if (isDevicePresent) {
					stateChangedListener.onDevicePlugged();
				} else {
					stateChangedListener.onDeviceUnplugged();
				}
			}
		}

	}

	/**
	 * Receives the worker threads' broadcasts plus headset-plug events, and turns each into a
	 * phase change and a listener callback.
	 */
	private class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SwiperDetector.INTENT_ACTION_DEVICE_DETECTED)) {
				// A detection broadcast that arrives after the detector field is null is dropped.
				if (detector == null) {
					return;
				}

				if (detector.getState() == SwiperDetector.DetectorState.SUCCESS) {
					boolean isDevicePresent = intent.getBooleanExtra(
							"isDevicePresent", false);
					// A successful detection that reports no device present leaves the phase
					// unchanged.
					if (isDevicePresent) {
						startRecorder();
					}
				} else if (detector.getState() == SwiperDetector.DetectorState.INTERRUPTED) {
					onInterrupted();
				} else {
					onNoDeviceDetected();
				}
			} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// Headset events matter only while recording. On unplug, the recorder is stopped
				// and its thread joined; the phase is not changed here.
				if (state == SwiperController.SwiperControllerState.STATE_RECORDING) {
					int headsetState = intent.getExtras().getInt("state");
					int microphoneState = intent.getExtras().getInt(
							"microphone");
					log("received ACTION_HEADSET_PLUG: "
							+ (headsetState == HEADSET_UNPLUGGED ? "Unplugged"
									: "Plugged")
							+ " "
							+ (microphoneState == MICROPHONE_PRESENT ? "Present"
									: "NotPresent"));
					if (headsetState == HEADSET_UNPLUGGED) {
						stopRecorder();
					}
				}

			} else if (intent
					.getAction()
					.equals(SwiperRecorder.INTENT_ACTION_STOP_RECORDING)) {
				if (recorder == null) {
					return;
				}

				SwiperRecorder.RecorderState recorderState = recorder.getRecorderState();
				log("received RECORDSTATE_RECORDING: " + recorderState);
				switch (recorderState) {
				case RECORDING_CARD:
					onWaitingForCardSwipe();
					break;
				case DECODING_CARD:
					// Recording ends at each of these outcomes, so the time is stored for the next
					// power-up wait. Success and decode-fail cases do not update it.
					endTime = System.currentTimeMillis();
					onDecodingStart();
					break;
				case DECODE_CARD_SUCCESS:
					onDecodeCompleted();
					break;
				case NO_DEVICES_DETECTED:
					endTime = System.currentTimeMillis();
					onNoDeviceDetected();
					break;
				case DECODE_CARD_FAIL:
					onDecodeError(recorder.getDecodeResult());
					break;
				case FAIL_TO_START:
				case ERROR:
					endTime = System.currentTimeMillis();
					// The error text comes from the broadcast's "message" extra and may be null if
					// the sender did not set one.
					String errorMessage = intent.getStringExtra("message");
					onError(errorMessage);
					break;
				case TIMEOUT:
					endTime = System.currentTimeMillis();
					onTimeout();
					break;
				case INTERRUPTED:
					endTime = System.currentTimeMillis();
					onInterrupted();
					break;
				default:

					break;
				}
			}

		}
	}
}
