/*
 * Synthesizes the audio byte streams played to a reader: plain square-wave tones and a framed
 * command encoded at 1000 bit/s. Every sample is written as two bytes at 44100 samples per second.
 * buildTone and buildPhaseTone produce the tones used for headers, sync and idle signals;
 * buildCommandFrame appends to a tone header a bit stream that writeByteSamples builds one byte at
 * a time by calling writeBitSamples for each bit, each call returning the sample index where the
 * next one must start.
 */
package com.bbpos.swiper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ToneEncoder {
    /**
     * Samples per second; every duration in seconds is turned into a sample count with it.
     */
    private static final int SAMPLE_RATE = 44100;

    enum CommandType { SET_FORMAT_ID, GET_FIRMWARE_VERSION, GET_KSN,
        ENABLE_SWIPE, CHARGE_UP, IS_SWIPER_HERE }
    enum PhaseType { IN_PHASE, ANTI_PHASE }
    enum FskState { SWIPE, STOP_FSK }

    /**
     * Two-byte sample values for the low and high halves of a square wave; the in-phase pairs hold
     * the same byte twice, the anti-phase pairs opposite bytes.
     */
    private static final char[] inPhaseLow;
    private static final char[] inPhaseHigh;
    private static final char[] antiPhaseLow;
    private static final char[] antiPhaseHigh;

    private static final byte[] stepUpDown;
    private static final byte[] stepDownUp;

    private static final byte[] stepDownUpAlt;
    private static final byte[] stepUpDownAlt;
    /**
     * lowLow and lowLowAlt hold the same bytes, as do highHigh and highHighAlt; writeBitSamples
     * draws the two halves of every bit from these four arrays.
     */
    private static final byte[] lowLow;
    private static final byte[] highHigh;

    private static final byte[] highHighAlt;
    private static final byte[] lowLowAlt;

    private static boolean initialized = false;

    static {
        inPhaseLow = new char[]{(char) 0x00, (char) 0x00};
        inPhaseHigh = new char[]{(char) 0xFF, (char) 0xFF};
        antiPhaseLow = new char[]{(char) 0x00, (char) 0xFF};
        antiPhaseHigh = new char[]{(char) 0xFF, (char) 0x00};

        stepUpDown = new byte[]{(byte) 0xFB, (byte) 0x05};
        stepDownUp = new byte[]{(byte) 0x05, (byte) 0xFB};

        stepDownUpAlt = new byte[]{(byte) 0x05, (byte) 0xFB};
        stepUpDownAlt = new byte[]{(byte) 0xFB, (byte) 0x05};
        lowLow = new byte[]{(byte) 0xFB, (byte) 0xFB};
        highHigh = new byte[]{(byte) 0x05, (byte) 0x05};

        highHighAlt = new byte[]{(byte) 0x05, (byte) 0x05};
        lowLowAlt = new byte[]{(byte) 0xFB, (byte) 0xFB};
    }

    /**
     * Zero frequency or zero duration gives an empty array; otherwise the result is an in-phase
     * square wave.
     */
    private static byte[] buildTone(double frequency, double duration) {
        if (frequency == 0 || duration == 0)
            return new byte[]{};
        else
            return buildPhaseTone(frequency, duration, PhaseType.IN_PHASE);
    }

    private static byte[] buildPhaseTone(double frequency,
                                         double duration,
                                         PhaseType phase) {
        if (duration <= 0)
            return new byte[]{};

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            char[] buffLow = (phase == PhaseType.IN_PHASE)
                    ? inPhaseLow : antiPhaseLow;
            char[] buffHigh = (phase == PhaseType.IN_PHASE)
                    ? inPhaseHigh : antiPhaseHigh;

            byte[] buff1 = new byte[2];
            byte[] buff2 = new byte[2];

            // Truncated sample count, e.g. 0.1 s gives 4410 samples and so 8820 bytes.
            int totalSamples = (int) (SAMPLE_RATE * duration);
            for (int idx = 0; idx < 2; idx++) {
                buff1[idx] = (byte) buffLow[idx];
                buff2[idx] = (byte) buffHigh[idx];
            }

            // Half a cycle lasts 22.05 / frequency samples, so a full cycle lasts 44.1 / frequency
            // samples and frequency is in kHz: 5 gives half-cycles of 4.41 samples, a 5 kHz wave.
            double period = 22.05 / frequency;

            for (int i = 0; i < totalSamples; i++) {
                // round(i / period) counts elapsed half-cycles; even counts emit the low pair and
                // odd counts the high pair, so the wave starts low.
                int sampleIdx = (int) Math.round(i / period);
                if (sampleIdx % 2 == 0)
                    baos.write(buff1);
                else
                    baos.write(buff2);
            }
        }
        catch (Exception e) {
            return new byte[]{};
        }

        return baos.toByteArray();
    }

    /**
     * Writes one bit as two halves of constant samples from sampleOffset up to the next bit
     * boundary and returns that boundary. A one bit writes low1 then high1, a zero bit high0 then
     * low0, so every bit has a level change at its middle.
     */
    private static int writeBitSamples(byte[] buff,
                                       int sampleOffset,
                                       boolean isHigh,
                                       double frequency) {
        byte[] low0 = lowLow;
        byte[] high0 = highHigh;
        byte[] high1 = highHighAlt;
        byte[] low1 = lowLowAlt;

        // Finds the bit slot that starts after sampleOffset; boundaries fall at floor(k * 44100 /
        // frequency). At 1000 bit/s, offset 0 gives slot 1 and boundary 44, offset 44 gives
        // ceil(0.998) + 1 = 2 and boundary 88, offset 88 gives 132, so bits stay aligned to
        // multiples of 44.1 samples without drift.
        int bitDuration = (int) Math.ceil(sampleOffset * frequency / SAMPLE_RATE);
        bitDuration++;

        int lastIdx = (int) (bitDuration * SAMPLE_RATE / frequency);
        // Midpoint of the bit, e.g. 22 for samples 0 to 44; sample index i fills bytes 2i and 2i+1
        // of buff, which must be large enough.
        int divIdx = Math.round(sampleOffset + (lastIdx - sampleOffset) / 2);

        int i = sampleOffset;
        while (i < divIdx) {
            if (isHigh)
                System.arraycopy(low1, 0, buff, i << 1, 2);
            else
                System.arraycopy(high0, 0, buff, i << 1, 2);
            i++;
        }

        while (i < lastIdx) {
            if (isHigh)
                System.arraycopy(high1, 0, buff, i << 1, 2);
            else
                System.arraycopy(low0, 0, buff, i << 1, 2);
            i++;
        }

        return lastIdx;
    }

    /**
     * Sends the eight bits most significant first, feeding each returned boundary into the next
     * bit; only the low eight bits of value are used.
     */
    private static int writeByteSamples(byte[] buff,
                                        int sampleOffset,
                                        char value,
                                        double frequency) {
        int byteDuration = sampleOffset;
        char bitOffset = (char) 0x80;
        for (int i = 0; i < 8; i++) {
            if ((value & bitOffset) > 0)
                byteDuration = writeBitSamples(buff, byteDuration, true, frequency);
            else
                byteDuration = writeBitSamples(buff, byteDuration, false, frequency);
            bitOffset = (char) (bitOffset >> 1);
        }
        return byteDuration;
    }

    /**
     * commandCode must lie in 0 to 255: only its low eight bits are sent, and it indexes the
     * 256-entry CRC table.
     */
    static byte[] buildCommandFrame(int commandCode, double headerDuration) {
        char[] commandBuff = new char[2];
        commandBuff[0] = (char) 0x01;
        commandBuff[1] = (char) commandCode;

        // The header is a tone of frequency 1, headerDuration seconds long.
        byte[] header = ToneEncoder.buildTone(1, headerDuration);

        // 44.1 samples per bit at 1000 bit/s, two bytes per sample
        byte[] commandTones = new byte[(int) (44.1 * (272 + (commandBuff.length + 1 << 3) + 8)) << 1];
        // commandTones holds 304 bit slots, since (2 + 1) << 3 is 24 because + binds tighter than
        // <<, so 44.1 * 304 gives 13406 samples, 26812 bytes. The frame writes 37 bytes, 296 bits,
        // ending at sample 13053, and the bytes after that stay zero.
        int total = 0;

        // Frame layout: 16 zero bytes, start byte 0x8A, the two command bytes, the CRC, one zero
        // byte, then 16 zero bytes.
        int preambleLen = 16;
        for (int i = 0; i < preambleLen; i++) {
            total = ToneEncoder.writeByteSamples(commandTones, total, (char) 0x00, 1000.0);
        }
        char startChar = (char) 0x8A;
        total = ToneEncoder.writeByteSamples(commandTones, total, startChar, 1000.0);
        for (int i = 0; i < commandBuff.length; i++) {
            total = ToneEncoder.writeByteSamples(commandTones, total, commandBuff[i], 1000.0);
        }

        // CRC-8 (polynomial 0x07) lookup table
        char[] crcTable = {
                0x00, 0x07, 0x0E, 0x09, 0x1C, 0x1B, 0x12, 0x15, 0x38, 0x3F, 0x36, 0x31, 0x24, 0x23, 0x2A, 0x2D,
                0x70, 0x77, 0x7E, 0x79, 0x6C, 0x6B, 0x62, 0x65, 0x48, 0x4F, 0x46, 0x41, 0x54, 0x53, 0x5A, 0x5D,
                0xE0, 0xE7, 0xEE, 0xE9, 0xFC, 0xFB, 0xF2, 0xF5, 0xD8, 0xDF, 0xD6, 0xD1, 0xC4, 0xC3, 0xCA, 0xCD,
                0x90, 0x97, 0x9E, 0x99, 0x8C, 0x8B, 0x82, 0x85, 0xA8, 0xAF, 0xA6, 0xA1, 0xB4, 0xB3, 0xBA, 0xBD,
                0xC7, 0xC0, 0xC9, 0xCE, 0xDB, 0xDC, 0xD5, 0xD2, 0xFF, 0xF8, 0xF1, 0xF6, 0xE3, 0xE4, 0xED, 0xEA,
                0xB7, 0xB0, 0xB9, 0xBE, 0xAB, 0xAC, 0xA5, 0xA2, 0x8F, 0x88, 0x81, 0x86, 0x93, 0x94, 0x9D, 0x9A,
                0x27, 0x20, 0x29, 0x2E, 0x3B, 0x3C, 0x35, 0x32, 0x1F, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0D, 0x0A,
                0x57, 0x50, 0x59, 0x5E, 0x4B, 0x4C, 0x45, 0x42, 0x6F, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7D, 0x7A,
                0x89, 0x8E, 0x87, 0x80, 0x95, 0x92, 0x9B, 0x9C, 0xB1, 0xB6, 0xBF, 0xB8, 0xAD, 0xAA, 0xA3, 0xA4,
                0xF9, 0xFE, 0xF7, 0xF0, 0xE5, 0xE2, 0xEB, 0xEC, 0xC1, 0xC6, 0xCF, 0xC8, 0xDD, 0xDA, 0xD3, 0xD4,
                0x69, 0x6E, 0x67, 0x60, 0x75, 0x72, 0x7B, 0x7C, 0x51, 0x56, 0x5F, 0x58, 0x4D, 0x4A, 0x43, 0x44,
                0x19, 0x1E, 0x17, 0x10, 0x05, 0x02, 0x0B, 0x0C, 0x21, 0x26, 0x2F, 0x28, 0x3D, 0x3A, 0x33, 0x34,
                0x4E, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5C, 0x5B, 0x76, 0x71, 0x78, 0x7F, 0x6A, 0x6D, 0x64, 0x63,
                0x3E, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2C, 0x2B, 0x06, 0x01, 0x08, 0x0F, 0x1A, 0x1D, 0x14, 0x13,
                0xAE, 0xA9, 0xA0, 0xA7, 0xB2, 0xB5, 0xBC, 0xBB, 0x96, 0x91, 0x98, 0x9F, 0x8A, 0x8D, 0x84, 0x83,
                0xDE, 0xD9, 0xD0, 0xD7, 0xC2, 0xC5, 0xCC, 0xCB, 0xE6, 0xE1, 0xE8, 0xEF, 0xFA, 0xFD, 0xF4, 0xF3
        };
        char term = (char) 0x00;
        for (int i = 0; i < commandBuff.length; i++) {
            // The CRC covers only the two command bytes, not the start byte; the XOR index stays
            // under 256 only if commandCode does.
            term = crcTable[(char) (term ^ commandBuff[i])];
        }
        total = ToneEncoder.writeByteSamples(commandTones, total, term, 1000.0);
        total = ToneEncoder.writeByteSamples(commandTones, total, (char) 0x00, 1000.0);

        int postambleLen = 16;
        for (int i = 0; i < postambleLen; i++) {
            total = ToneEncoder.writeByteSamples(commandTones, total, (char) 0x00, 1000.0);
        }

        // The tone header precedes the bit stream in the returned array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(header);
            baos.write(commandTones);
        }
        catch (IOException e) {
            return new byte[]{};
        }

        return baos.toByteArray();
    }

    /**
     * Emits a 9 kHz tone for leadinDuration + warmupDuration seconds followed by the sync tone for
     * warmupDuration seconds; a zero warmupDuration leaves out the sync tone.
     */
    static byte[] buildSyncTone(double leadinDuration,
                                double warmupDuration,
                                boolean lowPower) {
        // Low power only changes the sync tone frequency, from 5 to 7.
        int syncFreq = lowPower ? 7 : 5;

        byte[] preBuff = buildTone(9,
                leadinDuration + warmupDuration);
        byte[] postBuff = buildTone(syncFreq, warmupDuration);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(preBuff);
            baos.write(postBuff);
        }
        catch (IOException e) {
            return new byte[]{};
        }

        return baos.toByteArray();
    }

    /**
     * 0.1 s of the sync tone at 5 or 7 kHz: 4410 samples, 8820 bytes.
     */
    static byte[] buildHeader(boolean lowPower) {
        int syncFreq = lowPower ? 7 : 5;
        return buildTone(syncFreq, 0.1);
    }

    /**
     * 0.1 s of a 3 kHz tone.
     */
    static byte[] buildIdleTone() {
        return buildTone(3, 0.1);
    }
}
