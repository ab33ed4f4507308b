package com.bbpos.swiper;

/**
 * Reads the reader's Manchester-coded reply one recorded sample at a time. The line level comes
 * from each sample as the reader model says, the time between its transitions tells half bits from
 * whole bits, and every bit after the start byte goes to an AudioBitDecoder, which packs the frame.
 */
final class SignalDetector {

	/**
	 * How a frame ends: SILENCE when the line stops changing, LENGTH after a given count of bytes.
	 */
	enum SignalType {
		SILENCE, LENGTH
	}

	/**
	 * How the line level is read: from the sample's sign (NORMAL; NexusOneWithOldSwiper inverted),
	 * or from the change between two samples (MOTOROLA, DiffNew2K and DiffNew4K).
	 */
	enum ReaderModel {
		NORMAL, MOTOROLA, NexusOneWithOldSwiper, DiffNew2K, DiffNew4K
	}

	/**
	 * Half-bit intervals in a row that make a preamble.
	 */
	private static final int PREAMBLE_INTERVALS = 16;
	/**
	 * Bits after the preamble are shifted in until the last eight read 0x8A; only then does DATA
	 * begin.
	 */
	private static final int START_BYTE = 0x8A;

	private AudioBitDecoder decoder;
	private ReaderModel model;
	private int sensitivity;

	/**
	 * Starts low; the first sample beyond the sensitivity sets it.
	 */
	private boolean level;
	private int previousSample;
	private int sinceEdge;
	/**
	 * Samples since the last mid-bit transition, which is where a bit's value is read.
	 */
	private int sinceMidBit;
	private int halfBitRun;
	private boolean synced;
	private int shiftRegister;

	SignalDetector(SignalType type, int bitRate, int sampleRate, ReaderModel model,
			ByteCodec[] patterns, int sensitivity) {
		this.decoder = new AudioBitDecoder(type, bitRate, sampleRate, patterns);
		this.model = model;
		this.sensitivity = sensitivity;
	}

	/**
	 * Returns true on the sample that completes a frame; getPacket() then returns it.
	 */
	final boolean processSample(short sample) {
		boolean newLevel = readLevel(sample);
		// Both counters count the current sample, so an interval is the number of samples between
		// two transitions.
		sinceEdge++;
		sinceMidBit++;
		if (newLevel != level) {
			level = newLevel;
			return onTransition();
		}
		// Once a frame has begun, a line that stays unchanged for more than getSixThreshold()
		// samples ends it.
		if (decoder.getState() != AudioBitDecoder.ParseState.IDLE
				&& sinceEdge > decoder.getSixThreshold()) {
			return endFrame();
		}
		return false;
	}

	final boolean isSignalDetected() {
		return decoder.getState() != AudioBitDecoder.ParseState.IDLE;
	}

	final byte[] getPacket() {
		return decoder.copyFrame();
	}

	final AudioBitDecoder.ParseState getParseState() {
		return decoder.getState();
	}

	/**
	 * A swing within plus or minus sensitivity keeps the current level.
	 */
	private boolean readLevel(short sample) {
		int value = sample;
		if (model == ReaderModel.MOTOROLA || model == ReaderModel.DiffNew2K
				|| model == ReaderModel.DiffNew4K) {
			// The level follows the step between samples, so a constant offset does not matter;
			// previousSample starts at 0.
			value = sample - previousSample;
			previousSample = sample;
		} else if (model == ReaderModel.NexusOneWithOldSwiper) {
			value = -value;
		}
		if (value > sensitivity) {
			return true;
		} else if (value < -sensitivity) {
			return false;
		}
		return level;
	}

	private boolean isHalfBit(int interval) {
		// At 44100 Hz and 2000 bit/s a bit lasts 22.05 samples, so a half bit lasts about 11.
		return interval >= decoder.getQuarterThreshold()
				&& interval < decoder.getThreeQuarterThreshold();
	}

	private boolean onTransition() {
		int interval = sinceEdge;
		sinceEdge = 0;

		if (decoder.getState() == AudioBitDecoder.ParseState.IDLE) {
			// Any interval that is not a half bit starts the count of the run again.
			halfBitRun = isHalfBit(interval) ? halfBitRun + 1 : 0;
			if (halfBitRun >= PREAMBLE_INTERVALS) {
				decoder.setState(AudioBitDecoder.ParseState.PREAMBLE);
				// Each new preamble has to lock onto the middle of a bit again.
				synced = false;
			}
			return false;
		}

		// The preamble's 0 bits go high then low, so a fall marks the middle of a bit.
		if (!synced) {
			if (!isHalfBit(interval)) {
				// The preamble's zeros give only half-bit intervals, so anything else before the
				// lock is not a frame.
				return endFrame();
			}
			if (!level) {
				synced = true;
				sinceMidBit = 0;
				shiftRegister = 0;
			}
			return false;
		}

		if (isHalfBit(sinceMidBit)) {
			// the edge between two bits of the same value
			return false;
		}
		// From one mid-bit to the next should take about one whole bit; too short or too long ends
		// the frame.
		if (sinceMidBit < decoder.getQuarterThreshold()
				|| sinceMidBit >= decoder.getOneAndQuarterThreshold()) {
			return endFrame();
		}

		// the middle of a bit: low to high is 1, high to low is 0
		sinceMidBit = 0;
		byte bit = (byte) (level ? 1 : 0);
		if (decoder.getState() == AudioBitDecoder.ParseState.DATA) {
			decoder.decodeBit(bit);
		} else {
			// Only the last eight bits are kept, the newest at bit 0.
			shiftRegister = ((shiftRegister << 1) | bit) & 0xFF;
			if (shiftRegister == START_BYTE) {
				decoder.setState(AudioBitDecoder.ParseState.DATA);
			}
		}
		return false;
	}

	/**
	 * Back to IDLE; a frame that was in DATA is handed over.
	 */
	private boolean endFrame() {
		// Read before the state is reset, which would lose it.
		boolean inData = decoder.getState() == AudioBitDecoder.ParseState.DATA;
		decoder.setState(AudioBitDecoder.ParseState.IDLE);
		halfBitRun = 0;
		// An end during the preamble or the start byte hands nothing over.
		return inData && decoder.isFrameReady();
	}
}
