/*
 * Tests the controller's single instance, charge-up, settings, headset handling and
 * packEncTrackData through its public calls. A reader is plugged with state and microphone 1
 * before each test, and deleteSwiper runs after it. Plug changes go through plug, which also idles
 * the main looper so that the headset broadcast reaches the controller before the next assertion.
 * config builds the encrypted string that setDeviceSettings takes.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import biz.source_code.base64Coder.Base64Coder;

import com.bbpos.swiper.standin.CardReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The controller's rules, settings and headset handling, through SwiperController as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final RecordingListener listener = new RecordingListener();
	private SwiperController controller;

	@Before
	public void setUp() {
		plug(1, 1);
		controller = SwiperController.createInstance(context, listener);
	}

	@After
	public void tearDown() {
		controller.deleteSwiper();
	}

	/** Plugs the stand-in and delivers the broadcast. */
	private void plug(int state, int microphone) {
		CardReaderStandIn.plug(context, state, microphone);
		// Sticky broadcasts are queued on the main looper; idling the looper delivers this one
		// now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Device settings as z.cfg holds them, whose setting3 gives every device that reader model. */
	private static String config(String version, String readerModel) throws Exception {
		StringBuilder text = new StringBuilder("0000000000000000{\"version\":\"" + version
				+ "\",\"setting1\":[],\"setting2\":[],\"setting3\":[{\"manuf\":[],\"model\":[{\"list\":[],\"value\":"
				+ readerModel + "}]}],\"setting4\":[]}");
		// DESede in CBC mode with NoPadding takes only whole 8-byte blocks, so spaces pad the text
		// to a multiple of 8.
		while (text.length() % 8 != 0) {
			text.append(' ');
		}
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
		// The ciphertext is encoded in Base64, the form setDeviceSettings is given.
		return new String(Base64Coder.encode(cipher.doFinal(text.toString().getBytes())));
	}

	@Test
	public void oneControllerAtATime() {
		assertSame(controller, SwiperController.getInstance());
		// A second createInstance while one exists throws IllegalStateException. After
		// deleteSwiper, getInstance throws as well.
		assertThrows(IllegalStateException.class, () -> SwiperController.createInstance(context, listener));
		controller.deleteSwiper();
		assertThrows(IllegalStateException.class, SwiperController::getInstance);
		// A null context or a null listener gives IllegalArgumentException. No instance is alive
		// here, so the createInstance that follows succeeds.
		assertThrows(IllegalArgumentException.class, () -> SwiperController.createInstance(null, listener));
		assertThrows(IllegalArgumentException.class, () -> SwiperController.createInstance(context, null));
		controller = SwiperController.createInstance(context, listener);
		assertSame(controller, SwiperController.getInstance());
	}

	@Test
	public void chargeUpSwiperWaitsForTheReaderAndCommandsStartFromThere() throws Exception {
		controller.chargeUpSwiper();
		// Checked without running the looper: onWaitingForDevice has already been reported and the
		// state is STATE_WAITING_FOR_DEVICE. A second chargeUpSwiper in that state throws.
		assertEquals(Collections.singletonList("onWaitingForDevice"), listener.events);
		assertEquals(SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE, controller.getSwiperState());
		assertThrows(IllegalStateException.class, controller::chargeUpSwiper);
		CardReaderStandIn.answer(CardReaderStandIn.frame(SwiperCommandsTest.KSN_PACKET));
		// A command given while waiting for the device is taken and completes.
		controller.getSwiperKsn();
		assertEquals("onGetKsnCompleted:" + SwiperCommandsTest.KSN, listener.await("onGetKsnCompleted"));

		// Charge-up can come before startSwiper too.
		controller.chargeUpSwiper();
		CardReaderStandIn.answer(CardReaderStandIn.frame(SwiperCommandsTest.cardPacket()));
		controller.startSwiper();
		listener.await("onDecodeCompleted");

		plug(0, 0);
		// Cleared after the unplug, so only the charge-up's own callbacks are compared.
		listener.events.clear();
		controller.chargeUpSwiper();
		// With no reader plugged, charge-up reports onWaitingForDevice and then
		// onNoDeviceDetected, and the state goes back to STATE_IDLE.
		assertEquals(Arrays.asList("onWaitingForDevice", "onNoDeviceDetected"), listener.events);
		assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getSwiperState());
	}

	@Test
	public void theSettingsActOnTheCommands() throws Exception {
		// Swipe timeouts of 0 or below -1 are rejected, as are negative charge-up times. -1 and
		// fractions such as 0.5 are accepted.
		assertThrows(IllegalArgumentException.class, () -> controller.setSwipeTimeout(0));
		assertThrows(IllegalArgumentException.class, () -> controller.setSwipeTimeout(-2));
		assertThrows(IllegalArgumentException.class, () -> controller.setKsnChargeUpTime(-0.1));
		assertThrows(IllegalArgumentException.class, () -> controller.setChargeUpTime(-0.1));
		controller.setSwipeTimeout(-1);
		controller.setSwipeTimeout(0.5);

		// the reader is silent for the 1 s after charge-up, and swipes the card 2 s in
		controller.setSwipeTimeout(1);
		CardReaderStandIn.answer(CardReaderStandIn.frame(SwiperCommandsTest.cardPacket()));
		controller.startSwiper();
		listener.await("onTimeout");

		// No new answer is needed, because each new recording plays the same reply from the start.
		// With the longer timeout the card is decoded.
		controller.setSwipeTimeout(120);
		controller.setFskRequired(false);
		controller.startSwiper();
		listener.await("onDecodeCompleted");
		assertEquals("7", listener.decodeData.get("formatID"));
	}

	@Test
	public void isDevicePresentWantsAHeadsetWithMicrophone() {
		// True for state 1 with microphone 1, and false once the microphone, or both, drop to 0.
		assertTrue(controller.isDevicePresent());
		plug(1, 0);
		assertFalse(controller.isDevicePresent());
		plug(0, 0);
		assertFalse(controller.isDevicePresent());
	}

	@Test
	public void setDetectDeviceChangeReportsPlugAndUnplug() {
		// With detection on, each plug change gives onDeviceUnplugged or onDevicePlugged. With it
		// off, the same two changes give no callback.
		controller.setDetectDeviceChange(true);
		plug(0, 0);
		plug(1, 1);
		assertEquals(Arrays.asList("onDeviceUnplugged", "onDevicePlugged"), listener.events);

		listener.events.clear();
		controller.setDetectDeviceChange(false);
		plug(0, 0);
		plug(1, 1);
		assertEquals(Collections.emptyList(), listener.events);
	}

	@Test
	public void becomingNoisyStopsASwipeUntilTheReaderIsPluggedAgain() throws Exception {
		CardReaderStandIn.answer(new short[0]);
		controller.setSwipeTimeout(-1);
		controller.startSwiper();
		listener.await("onWaitingForCardSwipe");
		// ACTION_AUDIO_BECOMING_NOISY during the wait for a swipe ends it with onInterrupted. It
		// also marks the device absent until the next plugged headset broadcast.
		context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		listener.await("onInterrupted");
		assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getSwiperState());
		assertFalse(controller.isDevicePresent());

		plug(1, 1);
		assertTrue(controller.isDevicePresent());
	}

	@Test
	public void setDeviceSettingsTakesANewerConfigAlone() throws Exception {
		// a frame that only a reading of the change between samples decodes
		short[] reply = CardReaderStandIn.frame(SwiperCommandsTest.KSN_PACKET);
		// Halving and adding 15000 keeps every sample positive, so a reading by sign sees no edge;
		// SignalDetectorTest shows the same for NORMAL.
		for (int i = 0; i < reply.length; i++) {
			reply[i] = (short) (reply[i] / 2 + 15000);
		}
		try {
			// Accepted, and afterwards the KSN decodes from the offset reply; the assertion below
			// shows that model 4 gave DiffNew4K.
			assertTrue(controller.setDeviceSettings(config("209901010000", "4")));
			CardReaderStandIn.answer(reply);
			controller.getSwiperKsn();
			assertEquals("onGetKsnCompleted:" + SwiperCommandsTest.KSN, listener.await("onGetKsnCompleted"));

			// An older version and text that is no settings both return false and leave DiffNew4K
			// in place.
			assertFalse(controller.setDeviceSettings(config("201901010000", "0")));
			assertFalse(controller.setDeviceSettings("no device settings"));
			assertEquals(SignalDetector.ReaderModel.DiffNew4K, ModelConfig.getReaderModel());
		} finally {
			// the same version again, with reader model NORMAL: the defaults that z.cfg gives
			assertTrue(controller.setDeviceSettings(config("209901010000", "0")));
		}
	}

	@Test
	public void packEncTrackDataPacksByFormatId() {
		// Format 1 gives $01 and the hex track as it is. Format 7 gives $07, the partial track, $
		// and the track turned from hex 0A0B into Base64 Cgs=. An unknown ID such as x gives an
		// empty string.
		assertEquals("$01$0A0B", SwiperController.packEncTrackData("1", "0A0B", "B4111"));
		assertEquals("$07B4111$Cgs=", SwiperController.packEncTrackData("7", "0A0B", "B4111"));
		assertEquals("", SwiperController.packEncTrackData("x", "0A0B", "B4111"));
	}
}
