/*
 * Records each SwiperController callback as a string, in the order it arrives. await pumps the
 * main looper, where the callbacks are delivered, until one with the given name is there. Tests
 * compare events with exact sequences and read decodeData after onDecodeCompleted.
 */
package com.bbpos.swiper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Keeps each callback as "name" or "name:value", in order. */
final class RecordingListener implements SwiperController.SwiperStateChangedListener {
	final List<String> events = new ArrayList<String>();
	/**
	 * Replaced, not merged, by each onDecodeCompleted; null until the first one.
	 */
	HashMap<String, String> decodeData;

	/** Runs the main looper until a callback of that name has come, and returns it. */
	String await(String name) throws InterruptedException {
		// Gives up after 30 seconds of wall-clock time, well past the 2-second lead-in of silence
		// before each reply.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String event : events) {
				// The colon rule lets "onError" match "onError:Failed to get KSN". Events from
				// earlier commands also match, so tests clear events before they await the same
				// callback again.
				if (event.equals(name) || event.startsWith(name + ":")) {
					return event;
				}
			}
			Thread.sleep(10);
		}
		fail("no " + name + " in " + events);
		// Never reached, because fail throws; the method still needs a return value.
		return null;
	}

	public void onNoDeviceDetected() { events.add("onNoDeviceDetected"); }
	public void onDevicePlugged() { events.add("onDevicePlugged"); }
	public void onDeviceUnplugged() { events.add("onDeviceUnplugged"); }
	public void onGetKsnCompleted(String ksn) { events.add("onGetKsnCompleted:" + ksn); }
	public void onWaitingForCardSwipe() { events.add("onWaitingForCardSwipe"); }
	public void onCardSwipeDetected() { events.add("onCardSwipeDetected"); }
	public void onDecodeCompleted(HashMap<String, String> data) {
		decodeData = data;
		events.add("onDecodeCompleted");
	}
	public void onDecodeError(SwiperController.DecodeResult result) { events.add("onDecodeError:" + result); }
	public void onInterrupted() { events.add("onInterrupted"); }
	public void onTimeout() { events.add("onTimeout"); }
	public void onError(String error) { events.add("onError:" + error); }
	public void onSwiperHere(boolean isHere) { events.add("onSwiperHere:" + isHere); }
	public void onWaitingForDevice() { events.add("onWaitingForDevice"); }
}
