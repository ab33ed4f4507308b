/*
 * What an app does with the library, run under Robolectric, which is how this Android host starts
 * code: the card-reader stand-in is plugged in and answers each command. Run it with
 *
 *     mvn -q test -Dtest=SwiperExample
 */
package com.bbpos.swiper.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bbpos.swiper.SwiperController;
import com.bbpos.swiper.standin.CardReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Runs under RobolectricTestRunner so that the application context, the main looper and
 * ShadowAudioRecord are there; CardReaderStandIn answers through ShadowAudioRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class SwiperExample {
	/**
	 * A reply of type 0x20 that is 14 bytes long (1 + 10 + 3), the length
	 * PacketDecoder.isKsnPacket asks for. Bytes 1 to 10 are the KSN, and the last three are the
	 * firmware major, minor and build, here 1.0.4.
	 */
	private static final byte[] KSN_REPLY = { 0x20, (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10,
			(byte) 0xE0, 0x00, 0x01, 1, 0, 4 };

	@Test
	public void swipeACard() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// The headset broadcast is sticky, so it is still delivered to a receiver that registers
		// later.
		CardReaderStandIn.plug(context, 1, 1);
		SwiperController controller = SwiperController.createInstance(context, new PrintingListener());

		// The reply is set before the command because each new recording plays it from the start,
		// after LEAD_IN_SAMPLES of silence.
		CardReaderStandIn.answer(CardReaderStandIn.frame(KSN_REPLY));
		controller.getSwiperKsn();
		// Without this wait, the next answer would replace the KSN reply before the recording had
		// read it.
		waitUntilIdle(controller);

		// The 40 encrypted bytes fill bytes 44 to 83 of the 84-byte format 0x07 packet. The KSN is
		// bytes 1 to 10 of KSN_REPLY.
		byte[] encTrack = new byte[40];
		Arrays.fill(encTrack, (byte) 0x5A);
		// Only the PAN's length, its first and last four digits (4761 and 0010) and the expiry
		// 2812 go into the packet, as BCD.
		CardReaderStandIn.answer(CardReaderStandIn.frame(CardReaderStandIn.cardPacket("4761739001010010",
				"2812", "B4761^EXAMPLE/CARD^2812101", Arrays.copyOfRange(KSN_REPLY, 1, 11), encTrack)));
		controller.startSwiper();
		waitUntilIdle(controller);

		// Releases the instance; a second createInstance throws while one exists.
		controller.deleteSwiper();
	}

	/** Callbacks come on the main looper, which is this thread: run it until the command is over. */
	private static void waitUntilIdle(SwiperController controller) throws InterruptedException {
		// The loop has no time limit, so a command that never returns to STATE_IDLE keeps it
		// running.
		while (controller.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
			// idle() runs only the tasks already queued on the main looper, and the sleep gives
			// other threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static final class PrintingListener implements SwiperController.SwiperStateChangedListener {
		public void onNoDeviceDetected() { System.out.println("onNoDeviceDetected"); }
		public void onDevicePlugged() { System.out.println("onDevicePlugged"); }
		public void onDeviceUnplugged() { System.out.println("onDeviceUnplugged"); }
		public void onGetKsnCompleted(String ksn) { System.out.println("onGetKsnCompleted: " + ksn); }
		public void onWaitingForCardSwipe() { System.out.println("onWaitingForCardSwipe"); }
		public void onCardSwipeDetected() { System.out.println("onCardSwipeDetected"); }
		public void onDecodeCompleted(HashMap<String, String> decodeData) {
			System.out.println("onDecodeCompleted: " + decodeData);
			// For format 7, SwiperControllerTest shows the result is $07, the partial track, $ and
			// the track in Base64.
			System.out.println("packEncTrackData: " + SwiperController.packEncTrackData(decodeData.get("formatID"),
					decodeData.get("encTrack"), decodeData.get("partialTrack")));
		}
		public void onDecodeError(SwiperController.DecodeResult decodeError) { System.out.println("onDecodeError: " + decodeError); }
		public void onInterrupted() { System.out.println("onInterrupted"); }
		public void onTimeout() { System.out.println("onTimeout"); }
		public void onError(String errorState) { System.out.println("onError: " + errorState); }
		public void onSwiperHere(boolean isHere) { System.out.println("onSwiperHere: " + isHere); }
		public void onWaitingForDevice() { System.out.println("onWaitingForDevice"); }
	}
}
