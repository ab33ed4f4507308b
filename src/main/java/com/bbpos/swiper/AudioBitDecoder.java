/*
 * Assembles a stream of decoded bits into byte frames, writing each bit into one of two 2048-byte
 * buffers, most significant bit first. When a frame completes, the two buffers swap roles, so the
 * finished frame stays readable while new bits go into the other buffer. With SILENCE type a frame
 * ends when setState moves from DATA to IDLE. With LENGTH type decodeBit ends it once the byte
 * count reaches dataOffset + preambleCount. Callers poll isFrameReady and then call copyFrame,
 * which clears the ready flag. The class also derives pulse-width thresholds as fixed multiples of
 * the samples-per-bit ratio.
 */
package com.bbpos.swiper;

final class AudioBitDecoder {
    private SignalDetector.SignalType type;
    private double ratio;
    private int sampleRate;
    private int bitRate;
    /**
     * Must be non-null for the LENGTH branch of decodeBit to run; its length sets how many times
     * the checks there loop.
     */
    private ByteCodec[] patterns;
    private ParseState state;
    /**
     * While true, a later frame completion does not swap buffers, so completedBuffer keeps the
     * frame until copyFrame fetches it.
     */
    private boolean frameReady;
    private byte[] bufferA;
    private byte[] bufferB;
    /**
     * Always points at bufferA or bufferB; completedBuffer points at the other one after a swap
     * and is null before the first frame.
     */
    private byte[] activeBuffer;
    private byte[] completedBuffer;
    /**
     * Capped at 2047 in decodeBit, so writes stay inside the buffer; once the cap is reached,
     * further bits overwrite the last byte.
     */
    private int byteIndex;
    private int frameLength;
    /**
     * Single-bit mask for the next bit to write; -128 is 0x80, the top bit, and 0 means the
     * current byte is full.
     */
    private byte bitMask;
    private int preambleCount;
    private int dataOffset;
    private boolean preambleSeen;
    /**
     * Each threshold is a fixed multiple of ratio, computed in computeThresholds.
     */
    private double quarterThreshold;
    private double zeroThreshold;
    private double oneThreshold;
    private double threeQuarterThreshold;
    private double oneAndQuarterThreshold;
    private double oneAndThreeQuarterThreshold;
    private double twoAndQuarterThreshold;
    private double sixThreshold;

    /**
     * Only a sampleRate of exactly 16000 is honoured; any other value runs at 44100. Example: at
     * 44100 Hz and bitRate 2205, ratio is 20 samples per bit, giving thresholds 5, 9, 11, 15, 25,
     * 35, 45 and 120.
     */
    public AudioBitDecoder(SignalDetector.SignalType type, int bitRate, int sampleRate, ByteCodec[] patterns) {
        state = AudioBitDecoder.ParseState.IDLE;
        frameReady = false;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        activeBuffer = bufferA;
        completedBuffer = null;
        byteIndex = 0;
        frameLength = 0;
        preambleCount = 0;
        dataOffset = 0;
        bitMask = -128;
        this.patterns = patterns;
        this.type = type;
        this.sampleRate = 44100;
        this.bitRate = bitRate;
        this.ratio = (double)this.sampleRate / this.bitRate;
        this.computeThresholds();
        if (sampleRate == 16000) {
            this.sampleRate = 16000;
            this.ratio = (double)this.sampleRate / this.bitRate;
            this.computeThresholds();
        }

        // reset allocates fresh buffers again, replacing the ones created above.
        this.reset();
    }

    final ParseState getState() {
        return this.state;
    }

    final SignalDetector.SignalType getType() {
        return this.type;
    }

    final double getRatio() {
        return this.ratio;
    }

    final boolean isFrameReady() {
        return this.frameReady;
    }

    final int getBitRate() {
        return this.bitRate;
    }
    final boolean isPreambleSeen(){return this.preambleSeen;}

    final double getQuarterThreshold(){return this.quarterThreshold;}
    final double getZeroThreshold(){return this.zeroThreshold;}
    final double getOneThreshold(){return this.oneThreshold;}
    final double getThreeQuarterThreshold(){return this.threeQuarterThreshold;}
    final double getOneAndQuarterThreshold(){return this.oneAndQuarterThreshold;}
    final double getOneAndThreeQuarterThreshold(){return this.oneAndThreeQuarterThreshold;}
    final double getTwoAndQuarterThreshold(){return this.twoAndQuarterThreshold;}
    final double getSixThreshold(){return this.sixThreshold;}

    /**
     * Returns to IDLE with new empty buffers and the mask back at the top bit; a frame not yet
     * fetched with copyFrame is lost.
     */
    final void reset() {
        this.state = AudioBitDecoder.ParseState.IDLE;
        this.bufferA = new byte[2048];
        this.bufferB = new byte[2048];
        this.activeBuffer = this.bufferA;
        this.completedBuffer = null;
        this.byteIndex = 0;
        this.frameLength = 0;
        this.bitMask = -128;
        this.frameReady = false;
        this.preambleCount = 0;
        this.dataOffset = 0;
        this.preambleSeen = false;
    }

    /**
     * A bit value other than 0 or 1 leaves the bit as it was but still advances the mask. Example:
     * bits 1,0,1,1,0,0,0,0 set the 0x80, 0x20 and 0x10 bits, giving 0xB0 before the index moves
     * on.
     */
    final void decodeBit(byte bit) {
        if (bit == 0) {
            this.activeBuffer[this.byteIndex] &= (byte)(~this.bitMask);
        } else if (bit == 1) {
            this.activeBuffer[this.byteIndex] |= this.bitMask;
        }

        // move to the next lower bit, dropping the sign extension of the shift
        this.bitMask = (byte)(127 & this.bitMask >> 1);
        // preambleSeen is false while byte 0 is written and true while byte 1 is written; from
        // byte 2 on it is left unchanged.
        if (this.byteIndex < 2) {
            if (this.byteIndex == 0) {
                this.preambleSeen = false;
            } else if (this.byteIndex == 1) {
                this.preambleSeen = true;
            }
        }
        if (this.bitMask == 0) {
            this.bitMask = -128;
            if (this.byteIndex < 2047) {
                ++this.byteIndex;
            }

            // SILENCE frames are closed only by setState; only the LENGTH type is checked here at
            // each byte boundary.
            if (this.type != SignalDetector.SignalType.SILENCE) {
                if (this.type == SignalDetector.SignalType.LENGTH && this.patterns != null) {
                    // The first byte of the frame, read as unsigned 0..255.
                    int value = this.activeBuffer[0] & 255;

                    Boolean forceSilence;
                    // After the first byte: if it is zero and patterns is non-empty, dataOffset is
                    // cleared and the state kept. Otherwise setState(IDLE) runs, which resets
                    // byteIndex and the mask only if the state was not already IDLE.
                    if (this.byteIndex == 1) {
                        forceSilence = false;
                        ByteCodec[] codecs = this.patterns;
                        int count = codecs.length;

                        for (int index = 0; index < count; ++index) {
                            if (value == 0) {
                                this.dataOffset = 0;
                                forceSilence = true;
                                break;
                            }
                        }

                        if (!forceSilence) {
                            this.setState(AudioBitDecoder.ParseState.IDLE);
                        }
                    } else if (this.byteIndex == 4) {
                        ByteCodec[] codecs = this.patterns;
                        int count = codecs.length;

                        for (int index = 0; index < count; ++index) {
                            if (value == 0) {
                                this.preambleCount = 0;
                                break;
                            }
                        }
                    } else {
                        // Bytes 2 and 3 complete without any action.
                        if (this.byteIndex <= 4) {
                            return;
                        }

                        if (this.byteIndex < this.dataOffset + this.preambleCount) {
                            return;
                        }

                        // setState runs before the swap and may zero byteIndex; frameLength is
                        // taken from the two counters instead, so that reset does not shorten it.
                        this.setState(AudioBitDecoder.ParseState.IDLE);
                        // If the previous frame is still unfetched, this completion is dropped and
                        // bits keep going into the same buffer.
                        if (!this.frameReady) {
                            // hand over the filled buffer and keep writing into the other one
                            if (this.activeBuffer == this.bufferA) {
                                this.activeBuffer = this.bufferB;
                                this.completedBuffer = this.bufferA;
                            } else {
                                this.activeBuffer = this.bufferA;
                                this.completedBuffer = this.bufferB;
                            }

                            this.frameReady = true;
                            this.byteIndex = 0;
                            this.bitMask = -128;
                            this.frameLength = this.dataOffset + this.preambleCount;
                        }
                    }
                }

            }
        }
    }

    /**
     * Acts only when the state actually changes, so calling it with the current state resets
     * nothing.
     */
    final void setState(AudioBitDecoder.ParseState newState) {

        AudioBitDecoder.ParseState previousState = this.state;
        if (newState != this.state) {
            this.state = newState;
            if (this.state == AudioBitDecoder.ParseState.IDLE) {
                if (this.type == SignalDetector.SignalType.SILENCE) {
                    // The frame is closed only when leaving DATA; leaving PREAMBLE for IDLE
                    // discards the partial bytes.
                    if (previousState == AudioBitDecoder.ParseState.DATA && !this.frameReady) {
                        if (this.activeBuffer == this.bufferA) {
                            this.activeBuffer = this.bufferB;
                            this.completedBuffer = this.bufferA;
                        } else {
                            this.activeBuffer = this.bufferA;
                            this.completedBuffer = this.bufferB;
                        }

                        this.frameReady = true;
                        // Counts only full bytes. Example: three full bytes plus five bits leaves
                        // byteIndex at 3, so frameLength is 3.
                        this.frameLength = this.byteIndex;
                        this.byteIndex = 0;
                        this.bitMask = -128;
                    }
                } else if (this.type == SignalDetector.SignalType.LENGTH) {
                    ;
                }

                // Runs for every type on entering IDLE, repeating the reset done after a swap.
                this.byteIndex = 0;
                this.bitMask = -128;
            } else if (this.state == AudioBitDecoder.ParseState.PREAMBLE) {
                // Entering PREAMBLE clears frameReady, so a completed frame not yet copied can no
                // longer be fetched through isFrameReady.
                this.frameReady = false;
                this.preambleCount = 0;
                this.dataOffset = 0;
                this.byteIndex = 0;
                this.bitMask = -128;
            } else if (this.state == AudioBitDecoder.ParseState.DATA) {
                this.preambleSeen = false;
            }
        }

        AudioBitDecoder.ParseState currentState = this.state;
        if (previousState != currentState && (previousState != AudioBitDecoder.ParseState.IDLE || currentState != AudioBitDecoder.ParseState.PREAMBLE) && (previousState != AudioBitDecoder.ParseState.PREAMBLE || currentState != AudioBitDecoder.ParseState.DATA) && (previousState != AudioBitDecoder.ParseState.DATA || currentState != AudioBitDecoder.ParseState.IDLE) && previousState == AudioBitDecoder.ParseState.PREAMBLE) {
            previousState = AudioBitDecoder.ParseState.IDLE;
        }

    }

    /**
     * Call only while isFrameReady is true; before the first completed frame, completedBuffer is
     * null. The returned array is new, so later buffer swaps do not change it.
     */
    final byte[] copyFrame() {
        byte[] frame = new byte[this.frameLength];
        System.arraycopy(this.completedBuffer, 0, frame, 0, this.frameLength);
        this.frameReady = false;
        this.preambleSeen = false;
        return frame;
    }
    /**
     * Must run after ratio changes; the constructor calls it again when switching to 16000.
     */
    private void computeThresholds() {
        this.quarterThreshold = this.ratio * 0.25D;
        this.zeroThreshold = this.ratio * 0.45D;
        this.oneThreshold = this.ratio * 0.55D;
        this.threeQuarterThreshold = this.ratio * 0.75D;
        this.oneAndQuarterThreshold = this.ratio * 1.25D;
        this.oneAndThreeQuarterThreshold = this.ratio * 1.75D;
        this.twoAndQuarterThreshold = this.ratio * 2.25D;
        this.sixThreshold = this.ratio * 6.0D;
    }

    enum ParseState {
        IDLE,
        PREAMBLE,
        DATA
    }
}
