/*
 * Host stand-in for a sound card's capture line: a TargetDataLine that records the PCM of a WAV
 * file in the file's own format, in real time. While started it "captures" sample rate frames a
 * second into a buffer of the size given to open; read blocks until the asked frames have been
 * captured, and frames not read before the buffer overflows are lost, as on a real device. At the
 * end of the file it starts again from the beginning (loops), so a broadcast can run on.
 */
package host.sound;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class WavLine implements TargetDataLine {
    private final WavMixer mixer;
    private final File file;
    private final AudioFormat format;
    private final int frameSize;
    private final float rate;

    private AudioInputStream in;
    private boolean open;
    private boolean running;
    /** Buffer size in frames; half a second until opened. */
    private int bufferFrames;
    /** Frames captured up to the last start, and the time of that start. */
    private long capturedBefore;
    private long startNanos;
    /** Frames read or lost so far; captured minus consumed is what the buffer holds. */
    private long consumed;
    /** Counts flushes, so that a read waiting for frames returns when the line is flushed. */
    private long flushCount;
    private byte[] scratch = new byte[0];

    WavLine(WavMixer mixer, File file, AudioFormat format) {
        this.mixer = mixer;
        this.file = file;
        this.format = format;
        this.frameSize = format.getFrameSize();
        this.rate = format.getFrameRate();
        this.bufferFrames = Math.round(rate / 2);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, Math.round(rate / 2) * frameSize);
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            return;
        }
        if (!this.format.matches(format)) {
            throw new IllegalArgumentException("Format not supported: " + format);
        }
        try {
            in = AudioSystem.getAudioInputStream(file);
        } catch (Exception e) {
            throw new LineUnavailableException("Cannot read " + file + ": " + e.getMessage());
        }
        bufferFrames = Math.max(1, bufferSize / frameSize);
        capturedBefore = 0;
        consumed = 0;
        open = true;
        mixer.lines.add(this);
    }

    @Override
    public synchronized void close() {
        if (!open) {
            return;
        }
        open = false;
        running = false;
        try {
            in.close();
        } catch (IOException ignored) {
        }
        in = null;
        mixer.lines.remove(this);
        notifyAll();
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            startNanos = System.nanoTime();
            running = true;
            notifyAll();
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            capturedBefore = captured();
            running = false;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    /**
     * Blocks until len bytes (whole frames) have been captured and copied into b, or the line is
     * stopped, flushed or closed, and returns the bytes read.
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len);
        }
        int done = 0;
        long flushes = flushCount;
        while (done < len && open) {
            int frames = (int) Math.min(bufferedFrames(), (len - done) / frameSize);
            if (frames > 0) {
                pull(b, off + done, frames);
                consumed += frames;
                done += frames * frameSize;
                continue;
            }
            if (!running || flushes != flushCount) {
                break;
            }
            // Sleeps until the missing frames should have been captured (at most 20 ms).
            long waitMs = (long) Math.ceil((len - done) / frameSize * 1000.0 / rate);
            try {
                wait(Math.max(1, Math.min(20, waitMs)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done;
    }

    @Override
    public synchronized void flush() {
        if (open) {
            long buffered = bufferedFrames();
            skip(buffered);
            consumed += buffered;
            flushCount++;
            notifyAll();
        }
    }

    /** Waits until what is buffered has been read, or the line is stopped or closed. */
    @Override
    public synchronized void drain() {
        while (open && running && bufferedFrames() > 0) {
            try {
                wait(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public synchronized int available() {
        return open ? (int) bufferedFrames() * frameSize : 0;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferFrames * frameSize;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return open ? captured() : 0;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1_000_000.0 / rate);
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return new DataLine.Info(TargetDataLine.class, format);
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /** The line sends no events. */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }

    /** Frames captured since open. */
    private long captured() {
        return capturedBefore + (running ? (long) ((System.nanoTime() - startNanos) * (double) rate / 1e9) : 0);
    }

    /** Frames in the buffer; frames beyond its size are dropped (skipped in the file) first. */
    private long bufferedFrames() {
        long buffered = captured() - consumed;
        if (buffered > bufferFrames) {
            skip(buffered - bufferFrames);
            consumed += buffered - bufferFrames;
            buffered = bufferFrames;
        }
        return buffered;
    }

    private void skip(long frames) {
        while (frames > 0) {
            int n = (int) Math.min(frames, 4096);
            if (scratch.length < n * frameSize) {
                scratch = new byte[n * frameSize];
            }
            pull(scratch, 0, n);
            frames -= n;
        }
    }

    /** Copies the next frames of the file into b, starting the file again at its end. */
    private void pull(byte[] b, int off, int frames) {
        int want = frames * frameSize;
        boolean fresh = false;
        try {
            while (want > 0) {
                int n = in.read(b, off, want);
                if (n > 0) {
                    off += n;
                    want -= n;
                    fresh = false;
                } else if (n < 0) {
                    if (fresh) {
                        // An empty file: silence.
                        Arrays.fill(b, off, off + want, (byte) 0);
                        return;
                    }
                    in.close();
                    in = AudioSystem.getAudioInputStream(file);
                    fresh = true;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (UnsupportedAudioFileException e) {
            throw new IllegalStateException(e);
        }
    }
}
