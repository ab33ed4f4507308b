/*
 * Polls the sticky headset-plug broadcast on its own thread until a headset with a microphone is
 * reported, two minutes pass, or stopDetector is called. It then broadcasts
 * INTENT_ACTION_DEVICE_DETECTED with the isDevicePresent result. The volatile fields are written
 * by run and read or cleared from other threads. getState stays null until one of those three
 * exits sets it.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Detect if Swiper is present.
 */
final class SwiperDetector implements Runnable {

	static final String INTENT_ACTION_DEVICE_DETECTED = "com.bbpos.swiper.DEVICE_DETECTED";

	/**
	 * 120000 ms is two minutes of polling at about 100 ms per attempt.
	 */
	private static final long MAX_DETECT_DURATION = 120000;   // milliseconds
	private static final int HEADSET_PLUGGED = 1;
	private static final int MICROPHONE_PRESENT = 1;

	private static final String LOG_TAG = "com.bbpos.swiper.SwiperAPI";
	
	private boolean DEBUG_MODE = false;

	private void log(String msg) {
		if (DEBUG_MODE) {
            Log.d(LOG_TAG, msg);
        }
	}

	enum DetectorState {
		INTERRUPTED,
		SUCCESS,
		FAIL
	}

    private Context context;

	private volatile boolean isDevicePresent;
	/**
	 * This starts true and is never set back to true, so running again after a stop or a finish
	 * skips the loop and reports false.
	 */
	private volatile boolean isDetectingForDevice = true;
	private volatile DetectorState state;

	public SwiperDetector(Context ctx) {
		context = ctx;
	}

	boolean isDetectingForDevice() {
		return isDetectingForDevice;
	}

	boolean isDevicePresent() {
		return isDevicePresent;
	}

	/**
	 * Callable from another thread; the loop sees the cleared flag at its next check, within about
	 * one 100 ms sleep.
	 */
	void stopDetector() {
		state = DetectorState.INTERRUPTED;
		isDetectingForDevice = false;
	}

	DetectorState getState() {
		return state;
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		long startTime = System.currentTimeMillis();
		isDevicePresent = false;
		while (!isDevicePresent && isDetectingForDevice) {
			if ((System.currentTimeMillis() - startTime) > MAX_DETECT_DURATION) {
				log("DetectorTimeout");
				state = DetectorState.FAIL;
				isDetectingForDevice = false;
				break;
			}

			// Registering a null receiver returns the current sticky intent without registering
			// anything. A null result means no headset-plug broadcast has been sent yet.
			Intent stickyIntent = context.registerReceiver(null, intentFilter);
			if (stickyIntent == null) {
				isDevicePresent = false;
			} else {
				int headsetState = stickyIntent.getExtras().getInt("state");
				int microphoneState = stickyIntent.getExtras().getInt("microphone");
				log("sticky intent ACTION_HEADSET_PLUG: HEADSET_PLUGGED(" + headsetState + ")=" + (headsetState == HEADSET_PLUGGED ? "Plugged" : "Unplugged") + " MICROPHONE_PRESENT(" + microphoneState + ")=" + (microphoneState == MICROPHONE_PRESENT ? "Present" : "NotPresent"));
				// Both extras must equal 1, so a plugged headset without a microphone does not
				// count.
				isDevicePresent = headsetState == HEADSET_PLUGGED && microphoneState == MICROPHONE_PRESENT;
			}

			if (!isDevicePresent) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt does not stop detection; polling simply continues.
					e.printStackTrace();
				}
			}
			else {
				state = DetectorState.SUCCESS;
				isDetectingForDevice = false;
				break;
			}
		}

		log("broadcast INTENT_ACTION_DEVICE_DETECTED");
		// This is sent on every exit, including timeout and stopDetector, so receivers must check
		// the isDevicePresent extra.
		Intent intent = new Intent(INTENT_ACTION_DEVICE_DETECTED);
		intent.putExtra("isDevicePresent", isDevicePresent);
		context.sendBroadcast(intent);
	}

}
