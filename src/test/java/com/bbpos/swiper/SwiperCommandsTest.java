/*
 * Runs each reader command through a SwiperController as an app would, against CardReaderStandIn.
 * Each test sets the reply with answer first, then issues the command and waits for the callback
 * through RecordingListener.await. setUp plugs a reader with a microphone before createInstance,
 * and tearDown deletes the instance so that the next test can create one. Together the tests cover
 * KSN and firmware parsing, the presence check, card fields and callback order, and the
 * swipe-fail, CRC and interrupt paths.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bbpos.swiper.standin.CardReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The commands that the reader answers, through SwiperController as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SwiperCommandsTest {
	/**
	 * Type 0x20, a 10-byte KSN and firmware 1, 2, 3: the 14 bytes PacketDecoder.isKsnPacket
	 * expects.
	 */
	static final byte[] KSN_PACKET = { 0x20, (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10,
			(byte) 0xE0, 0x00, 0x01, 1, 2, 3 };
	/**
	 * Bytes 1 to 10 of KSN_PACKET in upper-case hex, as parseKsn writes them.
	 */
	static final String KSN = "FFFF9876543210E00001";

	private final RecordingListener listener = new RecordingListener();
	private SwiperController controller;

	/** A format 0x07 card packet, CRC left out. */
	static byte[] cardPacket() {
		byte[] encTrack = new byte[40];
		for (int i = 0; i < encTrack.length; i++) {
			// i * 7 wraps as a byte and gives bytes that differ, so reading the encrypted track at
			// a wrong offset shows up as a mismatch.
			encTrack[i] = (byte) (i * 7);
		}
		return CardReaderStandIn.cardPacket("4111111111111111", "2512", "B4111^CARDHOLDER/A^2512101",
				Arrays.copyOfRange(KSN_PACKET, 1, 11), encTrack);
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		CardReaderStandIn.plug(context, 1, 1);
		controller = SwiperController.createInstance(context, listener);
	}

	@After
	public void tearDown() {
		// Without this, the next test's createInstance would throw IllegalStateException.
		controller.deleteSwiper();
	}

	@Test
	public void getSwiperKsnReportsTheReadersKsn() throws Exception {
		CardReaderStandIn.answer(CardReaderStandIn.frame(KSN_PACKET));
		controller.getSwiperKsn();
		assertEquals("onGetKsnCompleted:" + KSN, listener.await("onGetKsnCompleted"));
		assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getSwiperState());
	}

	@Test
	public void getSwiperKsnFromASilentReaderIsAnError() throws Exception {
		// With an empty reply, each recording hears only silence.
		CardReaderStandIn.answer(new short[0]);
		controller.getSwiperKsn();
		assertEquals("onError:Failed to get KSN", listener.await("onError"));
	}

	@Test
	public void getSwiperFirmwareVersionReturnsMajorMinorBuild() {
		CardReaderStandIn.answer(CardReaderStandIn.frame(KSN_PACKET));
		// No await: the version comes back from the call itself, the last three KSN bytes joined
		// with dots.
		assertEquals("1.2.3", controller.getSwiperFirmwareVersion());
	}

	@Test
	public void isSwiperHereAnswersFromTheReply() throws Exception {
		CardReaderStandIn.answer(CardReaderStandIn.frame(KSN_PACKET));
		controller.isSwiperHere();
		assertEquals("onSwiperHere:true", listener.await("onSwiperHere"));

		// Without clearing, await would match the earlier onSwiperHere:true.
		listener.events.clear();
		CardReaderStandIn.answer(new short[0]);
		controller.isSwiperHere();
		assertEquals("onSwiperHere:false", listener.await("onSwiperHere"));
	}

	@Test
	public void startSwiperDecodesTheCard() throws Exception {
		byte[] packet = cardPacket();
		CardReaderStandIn.answer(CardReaderStandIn.frame(packet));
		controller.startSwiper();
		listener.await("onDecodeCompleted");
		assertEquals(Arrays.asList("onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected",
				"onDecodeCompleted"), listener.events);
		assertEquals("7", listener.decodeData.get("formatID"));
		// The packet holds only the length 16 and the first and last four digits, so the middle
		// eight come back as X.
		assertEquals("4111XXXXXXXX1111", listener.decodeData.get("maskedPAN"));
		assertEquals("2512", listener.decodeData.get("expiryDate"));
		assertEquals(KSN, listener.decodeData.get("ksn"));
		assertEquals("B4111^CARDHOLDER/A^2512101", listener.decodeData.get("partialTrack"));
		// For format 0x07 the encrypted track is packet bytes 44 to 83 in hex; Base64 is used for
		// format 0x01 only.
		assertEquals(ByteCodec.toHex(packet, 44, 40), listener.decodeData.get("encTrack"));
	}

	@Test
	public void aFailedSwipeIsADecodeError() throws Exception {
		// A one-byte packet of 0xFF is the swipe-fail error code.
		CardReaderStandIn.answer(CardReaderStandIn.frame(new byte[] { (byte) 0xFF }));
		controller.startSwiper();
		assertEquals("onDecodeError:DECODE_SWIPE_FAIL", listener.await("onDecodeError"));
	}

	@Test
	public void aWrongCrcIsACrcError() throws Exception {
		byte[] packet = cardPacket();
		byte[] frame = Arrays.copyOf(packet, packet.length + 1);
		// Flipping the CRC's low bit makes PacketDecoder.decode return null, which getDecodeResult
		// maps to DECODE_CRC_ERROR. encode is called instead of frame so that the wrong CRC is
		// sent as it is.
		frame[packet.length] = (byte) (CardReaderStandIn.crc8(packet) ^ 1);
		CardReaderStandIn.answer(CardReaderStandIn.encode(frame));
		controller.startSwiper();
		assertEquals("onDecodeError:DECODE_CRC_ERROR", listener.await("onDecodeError"));
	}

	@Test
	public void stopSwiperInterruptsASwipe() throws Exception {
		CardReaderStandIn.answer(new short[0]);
		// -1 is accepted where 0 and -2 are not; here it keeps the swipe going until stopSwiper,
		// instead of ending in onTimeout.
		controller.setSwipeTimeout(-1);
		controller.startSwiper();
		listener.await("onWaitingForCardSwipe");
		controller.stopSwiper();
		listener.await("onInterrupted");
		assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getSwiperState());
	}
}
