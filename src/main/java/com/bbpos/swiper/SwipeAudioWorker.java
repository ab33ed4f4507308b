/*
 * Runs one command exchange with a device reached through the audio output and the microphone. It
 * plays an encoded tone while recording 16-bit mono at 44.1 kHz, and feeds each recorded sample to
 * a SignalDetector until a packet appears. The tone is a one-shot frame or sync tone, or, in swipe
 * mode, a header looped on a second thread by PlaybackTask, which shares the audioTrack field with
 * the worker. execute() raises the volume, creates and starts the recorder, starts playback,
 * discards delay reads, then hands off to recordAndDecode(). Every exit goes through finish(),
 * which releases audio, restores the volume and posts the final SwipeState to the handler.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

final class SwipeAudioWorker implements Runnable {
	/**
	 * Audio reads per second. At 50, each read is 882 samples (20 ms at 44.1 kHz). At 10, each read
	 * is 4410 samples (100 ms).
	 */
	static private final int readsPerSecond = (Build.VERSION.SDK_INT == 7
			|| Build.MODEL.equalsIgnoreCase("XT702") || Build.MANUFACTURER
			.equalsIgnoreCase("Sony Ericsson")) ? 10 : 50;
	/**
	 * With readsPerSecond = 50, frameSize = 44100 / 50 = 882 shorts.
	 */
	static private final int frameSize = (44100 / readsPerSecond); // samples per
																	// read
	static private final int guardReads = (int) (0.65 * readsPerSecond);
	/**
	 * At 50 reads per second this is 1 read; at 10, 0.2 truncates to 0, so the response timeouts
	 * get no extra gap.
	 */
	static private final int gapReads = (int) (0.02 * readsPerSecond);

	/**
	 * Volatile because interrupt() clears it from another thread while the read loops poll it
	 * after each read.
	 */
	private volatile boolean running;

	private Context context;
	private Handler handler;

	private AudioRecord audioRecord;
	/**
	 * Passed to the detector's constructor as its starting state and never changed here.
	 */
	private final SignalDetector.SignalType signalState = SignalDetector.SignalType.SILENCE;
	private SignalDetector.ReaderModel decodeMode = SignalDetector.ReaderModel.NORMAL;
	private int sensitivity = 0;
	private SignalDetector detector = null;

	/**
	 * Selects which tone execute() builds and plays, and which result states recordAndDecode()
	 * reports.
	 */
	private ToneEncoder.CommandType command;
	/**
	 * Only used in swipe mode: when false, a received packet switches playback to the stop tone
	 * and the worker waits for it to drain before finishing.
	 */
	private boolean fskRequired;
	private int delayReads;
	/**
	 * Read budget for the no-signal timeout in swipe mode; the other commands replace it with a
	 * value derived from their tone length. Zero disables the timeout, so the loop then ends only
	 * on a packet, an error or interrupt().
	 */
	private int timeoutReads;
	private int formatIdValue;

	/**
	 * Only the buffers for the current command are built in execute(); the rest stay null.
	 */
	private byte[] setFidAudio;
	private byte[] ksnAudio;
	private byte[] swipeAudio;
	private byte[] stopFskAudio;

	private SwiperController.DecodeResult decodeResult;
	private String decodeMessage;
	private String firmwareVersion = "";
	private String formatIdAck = "";
	private String ksn = "";
	/**
	 * Filled by PacketDecoder.parseCardData and handed to the handler as the result object on a
	 * successful card decode.
	 */
	private HashMap<String, String> cardData = new HashMap<String, String>();

	/**
	 * Minimum stream buffer for 8-bit stereo at 44.1 kHz; it serves both as the streaming track's
	 * buffer size and as the write chunk in PlaybackTask.
	 */
	private static int playbackChunkSize = AudioTrack.getMinBufferSize(44100,
			AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);

	/**
	 * Shared with PlaybackTask, which releases it and sets it to null when it exits;
	 * stopPlayback() joins that thread before doing its own cleanup.
	 */
	private AudioTrack audioTrack;
	private PlaybackTask playbackTask;
	private Thread playbackThread;

	private AudioManager audioManager;
	private int originalVolume;
	private boolean lowPower;

	/**
	 * Once set, the loop no longer uses the read budget; it ends when the detector returns to IDLE
	 * without a packet.
	 */
	private boolean cardDetected;

	private int targetVolume;
	/**
	 * Last state posted through notifyState(), or set directly by interrupt() or readSamples() on
	 * failure.
	 */
	private SwipeState state;

	/**
	 * Writes the selected tone to the streaming track in chunks on its own thread, repeating it
	 * until the count runs out or halt() is called; a count of -1 repeats until halted.
	 * setTarget() switches the tone while it plays.
	 */
	final class PlaybackTask implements Runnable {
		private volatile boolean running = true;
		private volatile boolean restart = false;
		private ToneEncoder.FskState playbackType;
		private int repeats;

		public PlaybackTask(ToneEncoder.FskState playbackType, int repeats) {
			this.playbackType = playbackType;
			this.repeats = repeats;
		}

		public final void halt() {
			running = false;
		}

		/**
		 * The fields are set before restart so that, when the write loop breaks, the type check at
		 * the top of the outer loop already sees the new tone and loads its buffer and repeat
		 * count.
		 */
		public final void setTarget(ToneEncoder.FskState playbackType, int repeats) {
			this.playbackType = playbackType;
			this.repeats = repeats;
			restart = true;
		}

		@Override
		public final void run() {
			// In stream mode the track starts playing and then plays whatever the writes below
			// queue.
			audioTrack.play();

			ToneEncoder.FskState prevType = null;
			int remainingRepeats;
			byte[] audio = null;
			int len = 0;
			remainingRepeats = repeats;

			// For example, STOP_FSK with 2 repeats plays the stop tone twice, then leaves the loop
			// and releases the track.
			while (running && (remainingRepeats == -1 || remainingRepeats > 0)) {
				// prevType starts as null, so the first pass always loads a buffer.
				if (prevType != playbackType) {
					if (playbackType == ToneEncoder.FskState.SWIPE) {
						audio = swipeAudio;
					} else if (playbackType == ToneEncoder.FskState.STOP_FSK) {
						audio = stopFskAudio;
					}
					prevType = playbackType;
					len = audio.length;
					// The repeat count starts over whenever the tone changes.
					remainingRepeats = repeats;
					restart = false;
				}

				// The last chunk is shortened to what remains: with len 10000 and a chunk of 4000,
				// the writes are 4000, 4000 and 2000 bytes.
				for (int offset = 0; offset < len; offset += playbackChunkSize) {
					int writeSize = (offset + playbackChunkSize) >= len ? len
							- offset : playbackChunkSize;
					audioTrack.write(audio, offset, writeSize);
					// Flushing drops the old tone's queued audio so the new tone starts without
					// first playing out the buffer.
					if (restart) {
						audioTrack.flush();
						break;
					}
					// On halt the track is released here and the shared field cleared, so
					// stopPlayback() finds no track to release after its join.
					if (!running) {
						audioTrack.pause();
						audioTrack.flush();
						audioTrack.release();
						audioTrack = null;
						return;
					}
				}

				if (remainingRepeats != -1)
					remainingRepeats--;
			}

			audioTrack.pause();
			audioTrack.flush();
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * notifyState() sends the ordinal rather than the constant, so the order of these constants is
	 * part of what the handler receives; reordering changes the numbers it sees.
	 */
	enum SwipeState {
		IDLE, FAIL_TO_START, ERROR, INTERRUPTED, TIMEOUT, NO_DEVICES_DETECTED,
		NO_FIRMWARE_VERSION_DETECTED, NO_KSN_DETECTED, NO_SWIPER_DETECTED, SET_FID_FAILED,
		RECORDING_INFO, RECORDING_KSN, RECORDING_CARD, CARD_SWIPE_DETECTED, SWIPER_OUTPUT_DETECTED, DECODE_SET_FID_ACK_SUCCESS, DECODE_FIRMWARE_VERSION_SUCCESS, DECODE_KSN_SUCCESS, DECODE_CARD_SUCCESS, DECODE_SET_FID_ACK_FAIL, DECODE_FIRMWARE_VERSION_FAIL, DECODE_KSN_FAIL, DECODE_CARD_FAIL
	}

	/**
	 * delaySeconds and timeoutSeconds become read counts: seconds * readsPerSecond. The current
	 * volume is stored here so finish() can restore it.
	 */
	public SwipeAudioWorker(Context context, Handler handler,
			ToneEncoder.CommandType command, boolean fskRequired, double delaySeconds,
			double timeoutSeconds, String formatId, ModelConfig config) {
		this.context = context;
		this.handler = handler;
		this.command = command;
		this.fskRequired = fskRequired;
		// For example, 0.5 s at 50 reads per second gives 25 reads; the cast truncates any
		// fraction of a read.
		delayReads = (int) (delaySeconds * readsPerSecond);
		timeoutReads = (int) (timeoutSeconds * readsPerSecond);
		formatIdValue = (formatId != "") ? Integer.parseInt(formatId) : 0;

		this.running = true;
		this.state = SwipeState.IDLE;

		// Store original volume and compute the target volume
		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// For example, a maximum of 15 and an offset of -2 give a target of 13; execute() sets it
		// and finish() puts originalVolume back.
		targetVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				+ ModelConfig.getVolumeOffset();

		this.lowPower = ModelConfig.isLowPower();

		decodeMode = ModelConfig.getReaderModel();
		sensitivity = ModelConfig.getSensitivity();
		// The 44100 matches the recording rate used in execute(); reader model and sensitivity
		// come from ModelConfig.
		detector = new SignalDetector(signalState, 2000, 44100,
				decodeMode, null, sensitivity);
	}

	/**
	 * Can be called from another thread. The read loops see the flag only after their current read
	 * returns, so stopping can lag by one read, 20 ms or 100 ms.
	 */
	final void interrupt() {
		running = false;
		state = SwipeState.INTERRUPTED;
	}

	@Override
	public final void run() {
		execute();
	}

	public final void execute() {
		// Applies to whichever thread calls execute(), normally the one running this worker.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Increase volume to preferred level
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != targetVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					targetVolume, AudioManager.FLAG_VIBRATE);

		// Create AudioRecord
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
		}
		// 220500 bytes is 2.5 s of 16-bit mono at 44.1 kHz: 44100 * 2 * 2.5.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				220500);

		boolean audioRecordCreated = true;
		// A recorder that could not be set up reports STATE_UNINITIALIZED and is released at once.
		if (audioRecord == null) {
			audioRecordCreated = false;
		} else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			audioRecordCreated = false;
		}

		if (!audioRecordCreated) {
			finish(SwipeState.FAIL_TO_START, "Failed to create audio recorder");
			return;
		}

		// Build swipe and fsk audio buffer
		if (command == ToneEncoder.CommandType.SET_FORMAT_ID) {
			// The delay is turned back into seconds for the builder: 25 reads / 50 = 0.5 s.
			setFidAudio = ToneEncoder.buildCommandFrame(formatIdValue,
					delayReads / (double) readsPerSecond);
		} else if (command == ToneEncoder.CommandType.GET_KSN
				|| command == ToneEncoder.CommandType.IS_SWIPER_HERE
				|| command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
			ksnAudio = ToneEncoder.buildSyncTone(delayReads
					/ (double) readsPerSecond, guardReads
					/ (double) readsPerSecond, lowPower);
		} else {
			// Swipe mode needs two buffers: the looping header, and the idle tone that replaces it
			// once a packet arrives.
			swipeAudio = ToneEncoder.buildHeader(lowPower);
			stopFskAudio = ToneEncoder.buildIdleTone();
		}

		// Start AudioRecord
		boolean audioRecordStarted = true;
		if (audioRecord == null) {
			audioRecordStarted = false;
		} else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecordStarted = false;
		} else {
			// Recording starts before any playback so the reply is not missed.
			audioRecord.startRecording();
		}

		if (!audioRecordStarted) {
			finish(SwipeState.FAIL_TO_START, "Failed to start audio recorder");
			return;
		}

		// Number of frames to discard before decoding
		int targetReads = delayReads;
		if (command == ToneEncoder.CommandType.GET_KSN
				|| command == ToneEncoder.CommandType.IS_SWIPER_HERE
				|| command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
			// playBytes() plays the tone once from a static track; no PlaybackTask is involved.
			if (playBytes(ksnAudio)) {
				targetReads += guardReads;
			} else {
				finish(SwipeState.FAIL_TO_START, "Failed to start audio player");
				return;
			}
		} else if (command == ToneEncoder.CommandType.SET_FORMAT_ID) {
			if (playBytes(setFidAudio)) {
			} else {
				finish(SwipeState.FAIL_TO_START, "Failed to start audio player");
				return;
			}
		} else if (command == ToneEncoder.CommandType.ENABLE_SWIPE) {
			// Create audioTrack to play FSK
			if (audioTrack != null) {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.pause();
					audioTrack.flush();
				}

				audioTrack.release();
				audioTrack = null;
			}

			// The buffer equals playbackChunkSize, the same size PlaybackTask writes per call.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT, playbackChunkSize,
					AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1, 1);

			boolean started = true;
			if (audioTrack == null) {
				started = false;
			} else if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				audioTrack = null;
				started = false;
			}

			if (!started) {
				finish(SwipeState.FAIL_TO_START, "Failed to create audio player");
				return;
			}

			// Set playing swipe type
			started = startPlayback(ToneEncoder.FskState.SWIPE, -1);

			if (!started) {
				finish(SwipeState.FAIL_TO_START,
						"Failed to start audio track");
				return;
			}
		} else {
			finish(SwipeState.FAIL_TO_START, "Unknown command");
			return;
		}

		// Discard the first frames before decoding
		if (!readSamples(targetReads)) {
			if (state == SwipeState.INTERRUPTED) {
				finish(state, "Interrupted");
			} else {
				finish(state, "Record failed");
			}
			return;
		}

		recordAndDecode();
	}

	/**
	 * Replaces any current track with a static-mode one sized to the whole buffer. It returns true
	 * only when the track is initialized and reports PLAYSTATE_PLAYING after play().
	 */
	private boolean playBytes(byte[] bytes) {
		if (bytes == null)
			return false;

		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
				bytes.length, AudioTrack.MODE_STATIC);
		// In static mode all data must be written before play() is called.
		audioTrack.write(bytes, 0, bytes.length);
		audioTrack.setStereoVolume(1, 1);

		boolean started = true;
		if (audioTrack == null) {
			started = false;
		} else if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			audioTrack.release();
			audioTrack = null;
			started = false;
		} else {
			audioTrack.play();
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				started = false;
		}

		if (!started)
			return false;
		else
			return true;
	}

	/**
	 * Reads and discards the given number of frames. Zero returns true without reading. A read
	 * returning zero or less sets ERROR, and running being false after any read sets INTERRUPTED;
	 * both return false.
	 */
	private boolean readSamples(int reads) {
		if (reads == 0)
			return true;

		short[] buffer = new short[frameSize];
		int nRead;
		int bufferSize = frameSize;
		for (int t = 0; t < reads; t++) {
			nRead = audioRecord.read(buffer, 0, bufferSize);
			if (nRead > 0) {
			} else {
				state = SwipeState.ERROR;
				return false;
			}

			if (!running) {
				state = SwipeState.INTERRUPTED;
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads one frame at a time and feeds it to the detector until a packet arrives, a timeout
	 * applies, a read fails or running is cleared. The packet is classified by command, and a
	 * state and result object go to finish().
	 */
	private void recordAndDecode() {
		short[] buffer = new short[frameSize];
		int nRead;
		int bufferSize = frameSize;
		byte[] dataBytes;
		int timeout = timeoutReads;
		SwipeState decodeResultSwipeState = SwipeState.IDLE;

		if (command == ToneEncoder.CommandType.SET_FORMAT_ID) {
			// Tone length in seconds is bytes / 88200, since 8-bit stereo at 44100 Hz uses 2 bytes
			// per frame. The response time is added, the sum in seconds times reads per second
			// gives a read count, and the gap's reads come on top. For example, 44100 bytes is 0.5 s.
			timeout = (int) ((setFidAudio.length / 88200.0 + PacketDecoder.FormatId.FORMAT_ID_SET_FID
					.getResponseTime()) * readsPerSecond + gapReads);
		} else if (command == ToneEncoder.CommandType.GET_KSN
				|| command == ToneEncoder.CommandType.IS_SWIPER_HERE
				|| command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
			// Same formula as above, with the KSN response time and the sync tone length.
			timeout = (int) ((ksnAudio.length / 88200.0 + PacketDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER
					.getResponseTime()) * readsPerSecond + gapReads);
		}

		// IS_SWIPER_HERE posts no recording state, so the handler's first message for it is the
		// final one.
		if (command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION
				|| command == ToneEncoder.CommandType.SET_FORMAT_ID) {
			notifyState(SwipeState.RECORDING_INFO, "");
		} else if (command == ToneEncoder.CommandType.GET_KSN) {
			notifyState(SwipeState.RECORDING_KSN, "");
		} else if (command == ToneEncoder.CommandType.ENABLE_SWIPE) {
			notifyState(SwipeState.RECORDING_CARD, "");
		}

		// Counts down one per read; only consulted while no signal has been seen.
		int remainingTime = timeout;
		cardDetected = false;
		while (running) {
			nRead = audioRecord.read(buffer, 0, bufferSize);
			if (nRead <= 0) {
				finish(SwipeState.ERROR, "Record failed.");
				return;
			}

			remainingTime--;

			// Reset every read; an empty array means no packet was completed in this frame.
			dataBytes = new byte[0];
			for (short b : buffer) {
				// Samples after a completed packet in the same frame are not fed to the detector.
				if (detector.processSample(b)) {
					dataBytes = detector.getPacket();
					break;
				} else {
					if (!cardDetected && detector.isSignalDetected()) {
						cardDetected = true;
						// Only swipe mode has RECORDING_CARD as its last state, and cardDetected
						// stays true, so this is posted at most once.
						if (state == SwipeState.RECORDING_CARD) {
							notifyState(SwipeState.CARD_SWIPE_DETECTED, "");
						}
					}

				}
			}

			// A timeout is one of two cases: a signal was seen but the detector went back to IDLE
			// without a packet, or no signal came before the budget ran out. For example, 500
			// reads at 50 per second is 10 s.
			boolean pkTimeout = false;
			if (cardDetected && dataBytes.length == 0
					&& detector.getParseState() == AudioBitDecoder.ParseState.IDLE) {
				pkTimeout = true;
			} else if (!cardDetected && timeout > 0 && remainingTime <= 0) {
				pkTimeout = true;
			}

			if (pkTimeout) {
				if (command == ToneEncoder.CommandType.SET_FORMAT_ID) {
					finish(SwipeState.SET_FID_FAILED, "");
				} else if (command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
					finish(SwipeState.NO_FIRMWARE_VERSION_DETECTED, "");
				} else if (command == ToneEncoder.CommandType.IS_SWIPER_HERE) {
					finish(SwipeState.NO_SWIPER_DETECTED, "");
				} else if (command == ToneEncoder.CommandType.GET_KSN) {
					finish(SwipeState.NO_KSN_DETECTED, "");
				} else {
					finish(SwipeState.TIMEOUT, "Timeout.");
				}
				return;
			}

			if (dataBytes.length > 0) {
				// In swipe mode without fskRequired the loop switches to the stop tone, played
				// twice; with fskRequired the header keeps looping until finish(). Other commands
				// tear their one-shot track down at once.
				if (command == ToneEncoder.CommandType.ENABLE_SWIPE) {
					if (!fskRequired)
						startPlayback(ToneEncoder.FskState.STOP_FSK, 2);
				} else {
					stopPlayback();
				}

				byte[] decodedDataBytes = PacketDecoder.decode(dataBytes);

				// Defaults that every branch of the block below overwrites or keeps.
				decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
				decodeMessage = "";

				// Each break leaves the state set to a failure and skips the success parsing
				// below.
				decode: {
					// A null or single-byte result is a status from the decoder rather than data;
					// its result and message come from PacketDecoder.
					if (decodedDataBytes == null || decodedDataBytes.length <= 1) {
						decodeResult = PacketDecoder.getDecodeResult(decodedDataBytes);
						decodeMessage = PacketDecoder.getDecodeMessage(decodedDataBytes);
						if (command != ToneEncoder.CommandType.ENABLE_SWIPE) {
							if (decodedDataBytes == null
									|| decodedDataBytes.length == 0) {
								decodeResultSwipeState = SwipeState.DECODE_CARD_FAIL;
								break decode;
							} else if (PacketDecoder.isSwipeFailure(decodedDataBytes)
									|| PacketDecoder.isTapFailure(decodedDataBytes)
									|| PacketDecoder.isCommFailure(decodedDataBytes)) {
								// For non-swipe commands, swipe, tap and communication failures
								// are all reported as DECODE_COMM_ERROR.
								decodeResult = SwiperController.DecodeResult.DECODE_COMM_ERROR;
							}
						}
						if (command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
							decodeResultSwipeState = SwipeState.DECODE_FIRMWARE_VERSION_FAIL;
							break decode;
						} else if (command == ToneEncoder.CommandType.SET_FORMAT_ID) {
							decodeResultSwipeState = SwipeState.DECODE_SET_FID_ACK_FAIL;
							break decode;
						} else if (command == ToneEncoder.CommandType.GET_KSN
								|| command == ToneEncoder.CommandType.IS_SWIPER_HERE) {
							decodeResultSwipeState = SwipeState.DECODE_KSN_FAIL;
							break decode;
						} else if (command == ToneEncoder.CommandType.ENABLE_SWIPE) {
							decodeResultSwipeState = SwipeState.DECODE_CARD_FAIL;
							break decode;
						}
					}

					// In swipe mode a longer packet can still carry a swipe or tap failure,
					// reported with the decoder's own result and message.
					if (command == ToneEncoder.CommandType.ENABLE_SWIPE
							&& (PacketDecoder.isSwipeFailure(decodedDataBytes)
									|| PacketDecoder.isTapFailure(decodedDataBytes))) {
						decodeResult = PacketDecoder.getDecodeResult(decodedDataBytes);
						decodeMessage = PacketDecoder.getDecodeMessage(decodedDataBytes);
						decodeResultSwipeState = SwipeState.DECODE_CARD_FAIL;
					} else {
						decodeResult = SwiperController.DecodeResult.DECODE_SUCCESS;

						if (command == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
							String[] version = PacketDecoder.parseFirmwareVersion(decodedDataBytes);
							if (version.length == 0) {
								decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
								decodeResultSwipeState = SwipeState.DECODE_FIRMWARE_VERSION_FAIL;
							} else {
								// Joined as major.minor.patch from the first three elements.
								firmwareVersion = version[0] + "." + version[1] + "."
										+ version[2];
								decodeResultSwipeState = SwipeState.DECODE_FIRMWARE_VERSION_SUCCESS;
							}
						} else if (command == ToneEncoder.CommandType.SET_FORMAT_ID) {
							String rs = PacketDecoder.getFormatIdAck();
							if (rs == "") {
								decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
								decodeResultSwipeState = SwipeState.DECODE_SET_FID_ACK_FAIL;
							} else {
								formatIdAck = rs;
								decodeResultSwipeState = SwipeState.DECODE_SET_FID_ACK_SUCCESS;
							}
						} else if (command == ToneEncoder.CommandType.GET_KSN
								|| command == ToneEncoder.CommandType.IS_SWIPER_HERE) {
							ksn = PacketDecoder.parseKsn(decodedDataBytes);
							if (ksn == "") {
								decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
								decodeResultSwipeState = SwipeState.DECODE_KSN_FAIL;
							} else {
								decodeResultSwipeState = SwipeState.DECODE_KSN_SUCCESS;
							}
						} else if (PacketDecoder.isKsnPacket(decodedDataBytes)) {
							ksn = PacketDecoder.parseKsn(decodedDataBytes);
							if (ksn == "") {
								decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
								decodeResultSwipeState = SwipeState.DECODE_KSN_FAIL;
							} else {
								decodeResultSwipeState = SwipeState.DECODE_KSN_SUCCESS;
							}
						} else {
							PacketDecoder.parseCardData(decodedDataBytes, cardData);
							PacketDecoder.parseTrackData(decodedDataBytes);
							decodeResultSwipeState = SwipeState.DECODE_CARD_SUCCESS;
						}
					}
				}

				// An interrupt during decoding discards the result and reports INTERRUPTED.
				if (state == SwipeState.INTERRUPTED) {
					finish(SwipeState.INTERRUPTED, "Interrupted.");
					return;
				}

				// IS_SWIPER_HERE reduces the outcome to detected or not, with no result object.
				if (command == ToneEncoder.CommandType.IS_SWIPER_HERE) {
					if (decodeResultSwipeState == SwipeState.DECODE_KSN_SUCCESS) {
						finish(SwipeState.SWIPER_OUTPUT_DETECTED, "");
					} else {
						finish(SwipeState.NO_SWIPER_DETECTED, "");
					}
					return;
				} else if (command == ToneEncoder.CommandType.ENABLE_SWIPE
						&& (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL
								|| decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL || decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED)) {
					// These swipe failures finish at once with the message map, without waiting
					// for the stop tone.
					HashMap<String, Object> object = new HashMap<String, Object>();
					object.put("decodeResultString", decodeMessage);
					object.put("decoderResult", decodeResult);
					finish(decodeResultSwipeState, object);
					return;
				}

				// Firmware and format-id successes send no object, since callers read them through
				// the getters; KSN sends the string, card success sends the map, and any failure
				// sends decodeResultString and decoderResult.
				Object object = null;
				if (decodeResultSwipeState == SwipeState.DECODE_FIRMWARE_VERSION_SUCCESS
						|| decodeResultSwipeState == SwipeState.DECODE_SET_FID_ACK_SUCCESS) {
					object = null;
				} else if (decodeResultSwipeState == SwipeState.DECODE_KSN_SUCCESS) {
					object = ksn;
				} else if (decodeResultSwipeState == SwipeState.DECODE_CARD_SUCCESS) {
					object = cardData;
				} else {
					HashMap<String, Object> obj = new HashMap<String, Object>();
					obj.put("decodeResultString", decodeMessage);
					obj.put("decoderResult", decodeResult);
					object = obj;
				}

				// Wait until the stop tone has finished playing
				boolean singleShot = (command == ToneEncoder.CommandType.ENABLE_SWIPE && !fskRequired);
				if (singleShot) {
					int oldPos = 0;
					int newPos = 0;
					try {
						// Polls every 100 ms and stops when the head position is unchanged between
						// polls, or once PlaybackTask has cleared audioTrack after its two
						// repeats. Exceptions are ignored so finish() still runs.
						while (audioTrack != null
								&& (newPos = audioTrack
										.getPlaybackHeadPosition()) != oldPos) {
							oldPos = newPos;
							Thread.sleep(100);
						}
					} catch (Exception e) {

					}
				}

				finish(decodeResultSwipeState, object);
				return;
			}
		}

		// The loop only ends here after running was cleared, by interrupt() or finish().
		finish(SwipeState.INTERRUPTED, "Interrupted.");
		return;
	}

	/**
	 * Clears running first, then joins playback before releasing the track, stops the recorder
	 * only if it was initialized, and restores the volume. The handler is notified last, so it
	 * gets the final state after audio is released.
	 */
	private void finish(SwipeState type, Object object) {
		running = false;

		stopPlayback();

		if (audioRecord != null) {
			if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)
				audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}

		// Restore volume
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					originalVolume, AudioManager.FLAG_VIBRATE);

		notifyState(type, object);
	}

	/**
	 * Sent as message 2, with the ordinal in both arg1 and arg2 and param as obj; the state field
	 * is updated before sending.
	 */
	private void notifyState(SwipeState state, Object param) {
		this.state = state;
		Message msg = handler
				.obtainMessage(2,
						this.state.ordinal(), this.state.ordinal(), param);
		handler.sendMessage(msg);
	}

	/**
	 * Fails unless an initialized track exists. The first call creates the task and its thread;
	 * later calls only retarget the running task, so one thread serves the whole session.
	 */
	private boolean startPlayback(ToneEncoder.FskState playbackType, int repeats) {
		if (audioTrack == null)
			return false;
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
			return false;

		if (playbackTask == null)
			playbackTask = new PlaybackTask(playbackType, repeats);
		else
			playbackTask.setTarget(playbackType, repeats);

		if (playbackThread == null) {
			playbackThread = new Thread(playbackTask);
			playbackThread.start();
		}

		return true;
	}

	/**
	 * halt() then join() means PlaybackTask has released its track before this method checks
	 * audioTrack; the null check then covers tracks no task owns, such as playBytes()'s static
	 * one. An interrupted join is ignored.
	 */
	private void stopPlayback() {
		if (playbackTask != null)
			playbackTask.halt();

		if (playbackThread != null) {
			try {
				playbackThread.join();
			} catch (InterruptedException e) {
			}
			playbackTask = null;
			playbackThread = null;
		}

		if (audioTrack != null) {
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.pause();
				audioTrack.flush();
			}

			audioTrack.release();
			audioTrack = null;
		}
	}
	
	/**
	 * Set only on a successful firmware decode; otherwise it keeps its initial value.
	 */
	final String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	/**
	 * Set only on a successful format-id acknowledgement; otherwise it keeps its initial value.
	 */
	final String getFormatIdAck() {
		return formatIdAck;
	}
}
