/*
 * Tests two routines directly. AudioCommon.createTone must write a WAV file whose RIFF and data
 * size fields match the bytes on disk. Manchester.decode must return a result for modes 1 to 3
 * when the signal starts near the end of the recording.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The earlier engine's tone file and recording decoder. */
@RunWith(RobolectricTestRunner.class)
public class EarlierEngineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theToneFilesHeaderCountsTheBytesWritten() throws Exception {
		String dir = folder.getRoot().getAbsolutePath();
		assertTrue(AudioCommon.createTone(dir, "tone.wav", 1, AudioCommon.ToneType.IN_PHASE, 5));

		byte[] wav = Files.readAllBytes(new File(dir, "tone.wav").toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// 44100 two-byte samples follow the 44-byte header. The RIFF size at offset 4 leaves out
		// the first 8 bytes, and the data size at offset 40 leaves out the whole header.
		assertEquals(44 + 44100 * 2, wav.length);
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals(wav.length - 44, header.getInt(40));
	}

	@Test
	public void aSignalThatStartsInTheLast700SamplesIsDecodedWithoutOverrun() {
		short[] wav = new short[5000];
		for (int i = 4700; i < wav.length; i++) {
			// A square wave that flips every 11 samples, about 2004 Hz at 44100 samples per
			// second, over the last 300 samples only.
			wav[i] = (short) ((i / 11) % 2 == 0 ? 20000 : -20000);
		}
		for (int mode = 1; mode <= 3; mode++) {
			assertNotNull(Manchester.decode(wav.clone(), wav.length, mode, 1, 1));
		}
	}
}
