// Stand-in for the audio output device: a mixer that plays nothing.
// On a machine with no sound device (CI) Java Sound finds no SourceDataLine, so the
// synthesizer behind MicroEmulator's MIDI player cannot open. This provider offers one
// mixer whose SourceDataLine (SilentSourceDataLine) takes PCM and discards it.
// Emulator class path only; never in the MIDlet JAR.
package silentaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "eas3d",
            "Stand-in audio output: discards what it is given", "1.0") { };

    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** The one mixer: source lines only, any number of them, PCM of any rate and size. */
    static final class SilentMixer implements Mixer {
        private static final int ANY = AudioSystem.NOT_SPECIFIED;
        private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class,
                new AudioFormat[] {
                    new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
                    new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false)
                }, ANY, ANY);

        private boolean open;

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(SOURCE); }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            // Each call builds a fresh line that this mixer does not track afterwards.
            return new SilentSourceDataLine(SOURCE);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
        /**
         * Always empty in this stub, whereas Mixer.getSourceLines returns the source lines
         * currently open on the mixer.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization not supported");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("synchronization not supported");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public synchronized void open() { open = true; }
        public synchronized void close() { open = false; }
        public synchronized boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no LineEvent is ever delivered, unlike a real Mixer, which
         * reports open and close events.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
