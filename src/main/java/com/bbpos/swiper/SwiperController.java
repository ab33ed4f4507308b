package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

/**
 * A class represents a swiper controller.
 */
public class SwiperController {

	/**
	 * An enum represents the states of the swiper.
	 */
	public enum SwiperControllerState {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
	}

	/**
	 * An enum represents the decode result of the swiper.
	 */
	public enum DecodeResult {
		DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_CARD_NOT_SUPPORTED, DECODE_UNKNOWN_ERROR
	}

	/**
	 * An interface that defines callback events for SwiperController.
	 */
	public interface SwiperStateChangedListener {

		/**
		 * This method is called when SwiperController cannot find the audio
		 * device to use or audio device is disabled.
		 */
		public void onNoDeviceDetected();

		/**
		 * This method is called when the audio device to use is plugged into
		 * the device.
		 */
		public void onDevicePlugged();

		/**
		 * This method is called when the audio device to use is unplugged from
		 * the device.
		 */
		public void onDeviceUnplugged();

		/**
		 * This method is called when SwiperController successfully gets the
		 * KSN from swiper.
		 *
		 * @param ksn
		 *            the KSN of swiper
		 */
		public void onGetKsnCompleted(String ksn);

		/**
		 * This method is called when the swiper is ready to act, and
		 * SwiperController is waiting for user to swipe card.
		 */
		public void onWaitingForCardSwipe();

		/**
		 * This method is called when user swiped card. Swiper begins recording.
		 */
		public void onCardSwipeDetected();

		/**
		 * This method is called when the swiper has completed the card swiping
		 * and finished decoding.
		 *
		 * @param decodeData
		 *            the decoded result of the card swipe data
		 */
		public void onDecodeCompleted(HashMap<String, String> decodeData);

		/**
		 * This method is called when swiper terminates due to decode error
		 *
		 * @param decodeError
		 *            the decode error of the card swipe data
		 */
		public void onDecodeError(DecodeResult decodeError);

		/**
		 * This method is called when decode swiper is interrupted
		 */
		public void onInterrupted();

		/**
		 * This method is called when swiper is timed out
		 */
		public void onTimeout();

		/**
		 * This method is called when there are errors occurred during the
		 * process after waitForDevice() has been called.
		 *
		 * @param errorState
		 *            the error state
		 */
		public void onError(String errorState);

		/**
		 * This method is called when the status of the swiper has been changed
		 * during the connection with the device.
		 *
		 * @param isHere
		 *            <ul>
		 *            <li>true - the connected device is a swiper</li>
		 *            <li>false - the connected device is not a swiper</li>
		 *            </ul>
		 */
		public void onSwiperHere(boolean isHere);

		/**
		 * This method is called when the device has been charged up.
		 */
		public void onWaitingForDevice();
	}

	/**
	 * A private instance variable to store the object of SwiperControllerImpl.
	 */
	private SwiperControllerImpl engine;
	/**
	 * A private instance variable to store the instance of SwiperController.
	 */
	private static SwiperController instance;

	/**
	 * Constructor of SwiperController.
	 *
	 * @param context
	 *            the calling activity
	 * @param listener
	 *            a callback listens for events from SwiperController
	 */
	private SwiperController(Context context, SwiperStateChangedListener listener) {
		engine = new SwiperControllerImpl(context, listener);
	}

	/**
	 * Creates a static object of SwiperController.
	 *
	 * @param context
	 *            the calling activity
	 * @param listener
	 *            a callback listens for events from SwiperController
	 * @return SwiperController
	 */
	public synchronized static SwiperController createInstance(Context context, SwiperStateChangedListener listener) {
		// Both arguments are checked before the singleton check, so a null argument is reported
		// even when an instance already exists.
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("SwiperStateChangedListener is null");
		}
		// Only one controller may exist at a time. A second call throws until deleteSwiper() has
		// cleared the stored instance, so the earlier engine is never silently replaced.
		if (instance != null) {
			throw new IllegalStateException(
					"Creating multiple instances of shared class SwiperController. Call SwiperController.deleteSwiper() before SwiperController.createInstance()");
		}
		// The instance is stored only after the engine is built. If the SwiperControllerImpl
		// constructor throws, instance stays null and createInstance may be called again.
		instance = new SwiperController(context, listener);

		return instance;
	}

	/**
	 * Returns the singleton instance of SwiperController.
	 *
	 * @return SwiperController
	 */
	public synchronized static SwiperController getInstance() {
		// This accessor never creates an instance. Callers must have called createInstance first,
		// or call it again after deleteSwiper().
		if (instance == null) {
			throw new IllegalStateException(
					"SwiperController.createInstance() needs to be called before SwiperController.getInstance()");
		}
		return instance;
	}

	/**
	 * Returns the time for the device to be biased up and ready before KSN
	 * request is sent to the swiper, in seconds.
	 *
	 * @return the charge up time
	 */
	public double getKsnChargeUpTime() {
		return engine.getKsnChargeUpTime();
	}

	/**
	 * Sets the time for the device to be biased up and ready before KSN request
	 * is sent to the swiper, in seconds.
	 *
	 * @param chargeUpTime
	 *            the waiting time
	 */
	public void setKsnChargeUpTime(double chargeUpTime) {
		// Zero is allowed here, so the charge-up wait may be skipped entirely. Only negative times
		// are rejected.
		if (chargeUpTime < 0) {
			throw new IllegalArgumentException("Invalid change up time");
		}
		engine.setKsnChargeUpTime(chargeUpTime);
	}

	/**
	 * Returns the time for the device to be biased up and ready before ena_fsk
	 * is sent to the swiper, in seconds.
	 *
	 * @return the charge up time
	 */
	public double getChargeUpTime() {
		return engine.getChargeUpTime();
	}

	/**
	 * Sets the time for the device to be biased up and ready before ena_fsk is
	 * sent to the swiper, in seconds.
	 *
	 * @param chargeUpTime
	 *            the waiting time
	 */
	public void setChargeUpTime(double chargeUpTime) {
		// The same rule applies as for the KSN charge-up time: zero is allowed and negative values
		// throw.
		if (chargeUpTime < 0) {
			throw new IllegalArgumentException("Invalid change up time");
		}
		engine.setChargeUpTime(chargeUpTime);
	}

	/**
	 * Returns the swipe timeout, represented by timeout, in seconds.
	 *
	 * @return the timeout value
	 */
	public double getSwipeTimeout() {
		return engine.getTimeout();
	}

	/**
	 * Sets the swipe timeout, represented by timeout, in seconds.
	 *
	 * @param timeout
	 *            the timeout value
	 */
	public void setSwipeTimeout(double timeout) {
		// Minus one is accepted and every other negative value is rejected. Zero is rejected too,
		// so valid values are -1 or anything greater than 0. For example, -1 and 0.5 pass, while
		// -2, -0.5 and 0 throw.
		if (timeout <= 0 && timeout != -1) {
			throw new IllegalArgumentException("Invalid timeout value");
		}
		engine.setTimeout(timeout);
	}

	/**
	 * Returns if the FSK is required.
	 *
	 * @return
	 *         <ul>
	 *         <li>true - FSK is required</li>
	 *         <li>false - FSK is not required</li>
	 *         </ul>
	 */
	public boolean isFskRequired() {
		return engine.isFskRequired();
	}

	/**
	 * Use this method to set whether FSK is required.
	 * 
	 * @param isRequired
	 *            <ul>
	 *            <li>true - FSK is required</li>
	 *            <li>false - FSK is not required</li>
	 *            </ul>
	 */
	public void setFskRequired(boolean isRequired) {
		engine.setFskRequired(isRequired);
	}

	/**
	 * Sends the KSN request to the swiper. If successful, the result will be
	 * returned via callback
	 * {@link SwiperStateChangedListener#onGetKsnCompleted(String)}.
	 */
	public void getSwiperKsn() {
		// A KSN request is allowed from IDLE or WAITING_FOR_DEVICE. While recording or decoding it
		// throws, so it cannot interfere with a swipe in progress.
		if (engine.getControllerState() == SwiperControllerState.STATE_IDLE
				|| engine.getControllerState() == SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			engine.requestKsn();
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Checks and bias up the swiper.
	 * 
	 * The result will be returned via callback
	 * {@link SwiperStateChangedListener#onWaitingForDevice()}.
	 */
	public void chargeUpSwiper() {
		// Charging up is allowed only from IDLE. A second call while already waiting for the
		// device throws.
		if (engine.getControllerState() == SwiperControllerState.STATE_IDLE) {
			engine.waitForDevice();
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Sends 'enable swipe' command to the swiper.
	 * 
	 * Wait for swipe after that. If successful, the result will be returned via
	 * callback {@link SwiperStateChangedListener#onCardSwipeDetected()}.
	 * 
	 */
	public void startSwiper() {

		// Swiping may start from IDLE or from WAITING_FOR_DEVICE, so the caller may skip
		// chargeUpSwiper().
		if (engine.getControllerState() == SwiperControllerState.STATE_IDLE
				|| engine.getControllerState() == SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			engine.requestEnableSwipe();
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Stops the swiper.
	 *
	 * If successful, the result will be returned via callback
	 * {@link SwiperStateChangedListener#onInterrupted()}.
	 */
	public void stopSwiper() {

		// Stopping is rejected only when idle. Any active state, including waiting for the device,
		// may be stopped.
		if (engine.getControllerState() == SwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException();
		} else {
			engine.stop();
		}
	}

	/**
	 * Stops all current requests and release the swiper from memory. It is
	 * essential to call this method to avoid memory leaks.
	 */
	public void deleteSwiper() {
		// Order matters here. The engine is destroyed before the references are dropped, so
		// current requests stop before the object becomes unreachable. After this call, any
		// instance method on this object fails on the null engine.
		engine.destroy();
		engine = null;
		// Clearing the static field is what allows createInstance to succeed again. Unlike
		// createInstance, this method is not synchronized.
		instance = null;
	}

	/**
	 * Returns the state of the swiper.
	 *
	 * @return the swiper state
	 */
	public SwiperControllerState getSwiperState() {
		return engine.getControllerState();
	}

	/**
	 * Checks if there is a device or not.
	 *
	 * @return
	 *         <ul>
	 *         <li>true - there is a device</li>
	 *         <li>false - there is no device</li>
	 *         </ul>
	 */
	public boolean isDevicePresent() {
		return engine.isHeadsetReady();
	}

	/**
	 * Returns if the device change is detectable.
	 *
	 * @return
	 *         <ul>
	 *         <li>true - device change is detectable</li>
	 *         <li>false - device change is not detectable</li>
	 *         </ul>
	 */
	public boolean detectDeviceChange() {
		return engine.isDetectDeviceChange();
	}

	/**
	 * Sets whether device changes are detected.
	 * 
	 * @param detectDeviceChange
	 *            <ul>
	 *            <li>true - device change is detected</li>
	 *            <li>false - device change is not detected</li>
	 *            </ul>
	 */
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		engine.setDetectDeviceChange(detectDeviceChange);
	}

	/**
	 * Gets the Software version of SwiperController API engine.
	 *
	 * @return the API version
	 */
	public static String getSwiperAPIVersion() {
		return "4.3.0";
	}

	/**
	 * Gets the firmware version of the Android swiper.
	 *
	 * @return the firmware version of the swiper
	 */
	public String getSwiperFirmwareVersion() {
		// The firmware query returns synchronously, so it is restricted to IDLE to avoid
		// overlapping other traffic to the swiper.
		if (engine.getControllerState() == SwiperControllerState.STATE_IDLE) {
			return engine.fetchFirmwareVersion();
		} else {
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
	}

	/**
	 * Checks if the connected device is the Android swiper and get the swiper
	 * information.
	 */
	public void isSwiperHere() {
		// Allowed only from IDLE. The result arrives through onSwiperHere rather than as a return
		// value.
		if (engine.getControllerState() == SwiperControllerState.STATE_IDLE) {
			engine.checkSwiperHere();
		} else {
			throw new IllegalStateException("SwiperController is not in IDLE state");
		}
	}

	/**
	 * Packs three parts of data into one String so user does not need to do the
	 * logics themselves.
	 *
	 * @param formatId
	 *            the format ID of swipe data.
	 * @param encTrack
	 *            the encrypted data of swipe data.
	 * @param partialTrack
	 *            the partial track data.
	 * @return a string with three parts of data packed together.
	 */
	public static String packEncTrackData(String formatId, String encTrack, String partialTrack) {
		// This is static and needs no instance, so it can be used before createInstance or after
		// deleteSwiper.
		return SwiperControllerImpl.formatSwipeData(formatId, encTrack, partialTrack);
	}

	/**
	 * Writes the device settings.
	 * 
	 * @param respData
	 *            The data to set device settings.
	 * @return If the command is executed successfully
	 */
	public boolean setDeviceSettings(String respData) {
		return engine.loadDeviceSettings(respData);
	}
}
