// Stand-in for the audio output device: a SourceDataLine that discards the PCM it is given.
// write() keeps time as a real line does: it takes bytes while the line's buffer has room
// and otherwise sleeps until the "played" position, which advances with the clock at the
// format's frame rate while the line runs, has made room. So a synthesizer's render thread
// runs at real speed instead of spinning. Emulator class path only; never in the MIDlet JAR.
package silentaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class SilentSourceDataLine implements SourceDataLine {

    private final DataLine.Info info;
    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private int frameSize = 4;
    private float frameRate = 44100f;
    private int bufferFrames;
    private boolean open;
    private boolean running;
    private long written;   // frames taken by write()
    private long played;    // frames the clock has consumed; never more than written
    private long clock;     // System.nanoTime() at which 'played' was last brought up to date
    private int flushes;    // flush() count, so a blocked write() can return early

    SilentSourceDataLine(DataLine.Info info) {
        this.info = info;
    }

    public void open(AudioFormat fmt) throws LineUnavailableException {
        open(fmt, AudioSystem.NOT_SPECIFIED);
    }

    public synchronized void open(AudioFormat fmt, int bufferSize) throws LineUnavailableException {
        if (open) {
            throw new IllegalStateException("line already open");
        }
        if (!info.isFormatSupported(fmt)) {
            throw new IllegalArgumentException("not PCM: " + fmt);
        }
        int size = fmt.getFrameSize();
        if (size == AudioSystem.NOT_SPECIFIED) {
            size = (fmt.getSampleSizeInBits() + 7) / 8 * fmt.getChannels();
        }
        float rate = fmt.getFrameRate();
        if (rate == AudioSystem.NOT_SPECIFIED) {
            rate = fmt.getSampleRate();
        }
        if (size <= 0 || rate <= 0) {
            throw new IllegalArgumentException("frame size and rate must be known: " + fmt);
        }
        format = fmt;
        frameSize = size;
        frameRate = rate;
        bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / size) : Math.max(1, (int) (rate / 2));
        written = played = 0;
        open = true;
    }

    public void open() throws LineUnavailableException {
        open(format);
    }

    public synchronized void close() {
        open = false;
        running = false;
        notifyAll();
    }

    public synchronized boolean isOpen() { return open; }

    public synchronized void start() {
        if (open && !running) {
            clock = System.nanoTime();
            running = true;
            notifyAll();
        }
    }

    public synchronized void stop() {
        advance();
        running = false;
        notifyAll();
    }

    public synchronized boolean isRunning() { return running; }
    public synchronized boolean isActive() { return running; }

    /** Brings 'played' up to now; if the writer fell behind, the line has run dry and waits. */
    private void advance() {
        long now = System.nanoTime();
        if (!running) {
            clock = now;
            return;
        }
        long frames = (long) ((now - clock) * (double) frameRate / 1e9);
        if (played + frames >= written) {
            played = written;
            clock = now;
        } else {
            played += frames;
            clock += (long) (frames * 1e9 / frameRate);
        }
    }

    public int write(byte[] b, int off, int len) {
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("not a whole number of frames: " + len);
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException("off " + off + " len " + len);
        }
        long left = len / frameSize;
        synchronized (this) {
            int flushAtStart = flushes;
            while (left > 0 && open && flushes == flushAtStart) {
                advance();
                long room = bufferFrames - (written - played);
                if (room > 0) {
                    long n = Math.min(room, left);
                    written += n;
                    left -= n;
                    continue;
                }
                // Full: sleep until the clock has played what this write still needs
                // (at most the whole buffer), or 20 ms while the line is stopped.
                long need = Math.min(left, bufferFrames);
                long ms = running ? Math.max(1, (long) Math.ceil(need * 1000.0 / frameRate)) : 20;
                try {
                    wait(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return len - (int) (left * frameSize);
    }

    public void drain() {
        synchronized (this) {
            while (open && running) {
                advance();
                long queued = written - played;
                if (queued <= 0) {
                    return;
                }
                try {
                    wait(Math.max(1, (long) Math.ceil(queued * 1000.0 / frameRate)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public synchronized void flush() {
        advance();
        written = played;
        flushes++;
        notifyAll();
    }

    public synchronized int available() {
        advance();
        return (int) (bufferFrames - (written - played)) * frameSize;
    }

    public synchronized int getBufferSize() { return bufferFrames * frameSize; }
    public synchronized AudioFormat getFormat() { return format; }
    public int getFramePosition() { return (int) getLongFramePosition(); }

    public synchronized long getLongFramePosition() {
        advance();
        return played;
    }

    public synchronized long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / frameRate);
    }

    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return info; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
}
