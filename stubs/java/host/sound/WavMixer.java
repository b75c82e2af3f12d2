/*
 * Host stand-in for a sound card's capture device: a Java Sound mixer with one kind of line, a
 * WavLine that records the WAV file named by the system property voicespeakers.input, offered
 * only in that file's own format. A file Java Sound cannot read gives a device without lines.
 */
package host.sound;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Offers at most one kind of capture line, with no source lines or controls, and re-reads the
 * file's format on every query or getLine, so what it offers follows the property and the file as
 * they change.
 */
public final class WavMixer implements Mixer {
    public static final Mixer.Info INFO = new Mixer.Info("WAV Input", "Voice Speakers host",
            "Capture device reading the WAV file named by -D" + WavMixerProvider.PROPERTY, "1.0") {
    };
    public static final WavMixer INSTANCE = new WavMixer();

    /** Open lines. */
    final List<WavLine> lines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    private WavMixer() {
    }

    /** The file named by the property, or null when it is unset. */
    private static File file() {
        String path = System.getProperty(WavMixerProvider.PROPERTY);
        return path != null ? new File(path) : null;
    }

    /** The file's PCM format, or null when there is no readable file. */
    private static AudioFormat fileFormat(File file) {
        try {
            return file != null ? AudioSystem.getAudioFileFormat(file).getFormat() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        AudioFormat format = fileFormat(file());
        return format != null ? new Line.Info[] {new DataLine.Info(TargetDataLine.class, format)} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        for (Line.Info offered : getTargetLineInfo()) {
            if (offered.matches(info)) {
                return new Line.Info[] {offered};
            }
        }
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return getTargetLineInfo(info).length > 0;
    }

    @Override
    public Line getLine(Line.Info info) {
        File file = file();
        AudioFormat format = fileFormat(file);
        if (format == null || !new DataLine.Info(TargetDataLine.class, format).matches(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new WavLine(this, file, format);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return lines.toArray(new Line[0]);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        // This only sets a flag, unlike a hardware mixer, which acquires its device when opened;
        // nothing is reserved, and lines can be got and opened whether or not this was called.
        open = true;
    }

    /** Closes the mixer and its lines. */
    @Override
    public void close() {
        for (WavLine line : lines) {
            line.close();
        }
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open || !lines.isEmpty();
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

    /** The mixer sends no events. */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
