/*
 * Turns the raw bytes of a capture line into frames of 48 kHz 16-bit lanes. The line is read in
 * blocks of whole device frames, each sample is decoded (16, 24 or 32 bits, either byte order) and
 * scaled to the 16-bit range, and other rates are resampled by linear interpolation. Decoded
 * samples not used yet and the fractional read position carry over to the next frame, so
 * consecutive frames form one continuous stream.
 */
package de.zennolor.voicespeakers.client;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

/**
 * Converts one capture format to the lanes the broadcast sends: mono stays
 * one lane, 2 to 5 device channels give a stereo pair, 6 or 7 give 5.1 and
 * 8 give 7.1. Device channels beyond the lane count are dropped.
 */
final class InputConverter {

    private static final float OUTPUT_RATE = 48000f;

    private final AudioFormat format;
    private final int frameSamples;
    private final int deviceChannels;
    private final int bytesPerSample;
    private final int frameBytes;
    private final boolean bigEndian;
    private final int lanes;
    /** Device samples per output sample, e.g. 0.91875 at 44.1 kHz and 2 at 96 kHz. */
    private final double step;

    private final byte[] bytes;
    /** Decoded device samples per lane, in the 16-bit range; available of them are valid. */
    private final double[][] samples;
    private int available;
    /** Position of the next output sample in samples, in device samples. */
    private double position;

    /**
     * @throws IllegalArgumentException for anything but signed PCM of 16, 24 or 32 bits with 1
     *                                  to 8 channels at a known rate
     */
    InputConverter(AudioFormat format, int frameSamples) {
        int bits = format.getSampleSizeInBits();
        int channels = format.getChannels();
        float rate = format.getSampleRate();
        if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            throw new IllegalArgumentException("Unsupported encoding " + format.getEncoding());
        }
        if (bits != 16 && bits != 24 && bits != 32) {
            throw new IllegalArgumentException("Unsupported sample size " + bits);
        }
        if (channels < 1 || channels > 8) {
            throw new IllegalArgumentException("Unsupported channel count " + channels);
        }
        if (!(rate > 0)) {
            throw new IllegalArgumentException("Unsupported sample rate " + rate);
        }
        this.format = format;
        this.frameSamples = frameSamples;
        this.deviceChannels = channels;
        this.bytesPerSample = bits / 8;
        this.frameBytes = bytesPerSample * channels;
        this.bigEndian = format.isBigEndian();
        this.lanes = channels >= 8 ? 8 : channels >= 6 ? 6 : channels >= 2 ? 2 : 1;
        this.step = rate / OUTPUT_RATE;
        // One output frame needs about frameSamples * step device samples, plus two for the
        // interpolation neighbours and the fraction carried over.
        int capacity = (int) Math.ceil(frameSamples * step) + 4;
        this.samples = new double[lanes][capacity];
        this.bytes = new byte[capacity * frameBytes];
    }

    /** Lanes per frame: 1, 2, 6 or 8. */
    int outputChannels() {
        return lanes;
    }

    /** The device format, e.g. "44.1 kHz 24-bit 2 ch". */
    String label() {
        float rate = format.getSampleRate();
        String khz = rate % 1000 == 0
                ? Integer.toString((int) (rate / 1000))
                : String.format(Locale.ROOT, "%.1f", rate / 1000);
        return khz + " kHz " + bytesPerSample * 8 + "-bit " + deviceChannels + " ch";
    }

    /**
     * Fills frameSamples samples of every lane of frame, reading the line as needed.
     *
     * @return false once running turns false or the line delivers nothing (stopped or closed)
     */
    boolean readFrame(TargetDataLine line, short[][] frame, BooleanSupplier running) {
        for (int i = 0; i < frameSamples; i++) {
            int index = (int) position;
            double fraction = position - index;
            // On an exact sample (always at 48 and 96 kHz) the right neighbour is not needed.
            int last = fraction == 0 ? index : index + 1;
            while (last >= available) {
                if (!running.getAsBoolean() || !fill(line, frameSamples - i)) {
                    return false;
                }
                index = (int) position;
                last = fraction == 0 ? index : index + 1;
            }
            for (int c = 0; c < lanes; c++) {
                double a = samples[c][index];
                double v = fraction == 0 ? a : a + (samples[c][index + 1] - a) * fraction;
                frame[c][i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
            }
            position += step;
        }
        return true;
    }

    /**
     * Drops the samples before the read position and appends one block read from the line, sized
     * for the remaining output samples.
     *
     * @return false if the line returned no data
     */
    private boolean fill(TargetDataLine line, int remaining) {
        int drop = (int) position;
        if (drop > 0) {
            for (double[] lane : samples) {
                System.arraycopy(lane, drop, lane, 0, available - drop);
            }
            available -= drop;
            position -= drop;
        }
        int capacity = samples[0].length;
        int wanted = (int) Math.ceil(position + (remaining - 1) * step) + 2 - available;
        int count = Math.max(1, Math.min(capacity - available, wanted));
        int read = line.read(bytes, 0, count * frameBytes);
        int frames = read / frameBytes;
        if (frames <= 0) {
            return false;
        }
        for (int f = 0; f < frames; f++) {
            int offset = f * frameBytes;
            for (int c = 0; c < lanes; c++) {
                samples[c][available + f] = decode(offset + c * bytesPerSample);
            }
        }
        available += frames;
        return true;
    }

    /** One sample scaled to the 16-bit range; 24- and 32-bit samples keep their fraction. */
    private double decode(int offset) {
        int value = 0;
        for (int b = 0; b < bytesPerSample; b++) {
            int index = bigEndian ? offset + b : offset + bytesPerSample - 1 - b;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        // Sign-extend from the sample width; a 32-bit value is already signed.
        int shift = 32 - bytesPerSample * 8;
        value = (value << shift) >> shift;
        return value / (double) (1 << (bytesPerSample * 8 - 16));
    }
}
