// Stand-in for a sound card's microphone and speaker (Java Sound device), because this machine has none.
package standin.sound;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Serves one mixer with a microphone that plays the 48 kHz mono 16-bit WAV named by the system
 * property {@code standin.microphone} (silence without it) and a 48 kHz stereo speaker that records
 * to the WAV named by {@code standin.speaker}. Both lines move at real-time pace, like a device.
 */
public final class StandInMixerProvider extends MixerProvider {
    /**
     * One shared device hands the same microphone and speaker objects to every caller. Unlike real
     * Java Sound lines, these lines send no events, and the mixer reports itself open even before
     * open() and after close().
     */
    private static final Device DEVICE = new Device();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {DEVICE.info}; }

    @Override
    public Mixer getMixer(final Mixer.Info info) {
        if (info != null && !info.equals(DEVICE.info)) {
            throw new IllegalArgumentException("Unknown mixer " + info);
        }
        return DEVICE;
    }

    /** Lines and the mixer have no controls, and their listeners are ignored. */
    private interface NoControls extends Line {
        @Override default Control[] getControls() { return new Control[0]; }
        @Override default boolean isControlSupported(final Control.Type control) { return false; }
        @Override default Control getControl(final Control.Type control) {
            throw new IllegalArgumentException("Unsupported control type: " + control);
        }
        /**
         * Java Sound lines notify registered listeners with OPEN, CLOSE, START and STOP events,
         * but these lines never do.
         */
        @Override default void addLineListener(final LineListener listener) { }
        @Override default void removeLineListener(final LineListener listener) { }
    }

    private static final class Device implements Mixer, NoControls {
        final Mixer.Info info = new Mixer.Info("Stand-in Sound Device", "standin",
                "Microphone plays a WAV file, speaker records to a WAV file", "1.0") { };
        final Microphone microphone = new Microphone();
        final Speaker speaker = new Speaker();

        private Stream line(final Line.Info wanted) {
            return wanted.matches(this.microphone.info) ? this.microphone : wanted.matches(this.speaker.info) ? this.speaker : null;
        }

        @Override public Mixer.Info getMixerInfo() { return this.info; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {this.speaker.info}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {this.microphone.info}; }
        @Override public Line.Info[] getSourceLineInfo(final Line.Info wanted) {
            return wanted.matches(this.speaker.info) ? this.getSourceLineInfo() : new Line.Info[0];
        }
        @Override public Line.Info[] getTargetLineInfo(final Line.Info wanted) {
            return wanted.matches(this.microphone.info) ? this.getTargetLineInfo() : new Line.Info[0];
        }
        @Override public boolean isLineSupported(final Line.Info wanted) { return this.line(wanted) != null; }
        @Override public int getMaxLines(final Line.Info wanted) { return this.isLineSupported(wanted) ? 1 : 0; }
        @Override public Line getLine(final Line.Info wanted) {
            final Stream line = this.line(wanted);
            if (line == null) {
                throw new IllegalArgumentException("Unsupported line " + wanted);
            }
            return line;
        }
        @Override public Line[] getSourceLines() { return this.speaker.isOpen() ? new Line[] {this.speaker} : new Line[0]; }
        @Override public Line[] getTargetLines() { return this.microphone.isOpen() ? new Line[] {this.microphone} : new Line[0]; }
        @Override public void synchronize(final Line[] lines, final boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }
        @Override public void unsynchronize(final Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }
        @Override public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { this.microphone.close(); this.speaker.close(); }
        /**
         * A real mixer reports false until open() is called and again after close(), but this one
         * always reports true, and its open() does nothing.
         */
        @Override public boolean isOpen() { return true; }
    }

    /**
     * A data line driven by a device clock: while running, the device moves one frame per 1/48000 s.
     * Blocked calls wait on the line's monitor; stop and close wake them.
     */
    private abstract static class Stream implements DataLine, NoControls {
        final DataLine.Info info;
        final AudioFormat format;
        final int frameSize, rate;
        volatile boolean open, running;
        int bufferFrames;
        private long clockBase, startNanos;

        Stream(final Class<? extends DataLine> type, final AudioFormat format) {
            this.info = new DataLine.Info(type, format);
            this.format = format;
            this.frameSize = format.getFrameSize();
            this.rate = (int) format.getSampleRate();
        }

        abstract void opened() throws LineUnavailableException;
        abstract void closed();

        public synchronized void open(final AudioFormat wanted, final int bufferSize) throws LineUnavailableException {
            if (!this.format.matches(wanted)) {
                throw new IllegalArgumentException("Unsupported format " + wanted);
            }
            if (this.open) {
                return;
            }
            // Without a requested size the buffer holds half a second, like Java Sound's default.
            this.bufferFrames = Math.max(1, bufferSize > 0 ? bufferSize / this.frameSize : this.rate / 2);
            this.clockBase = 0L;
            this.opened();
            this.open = true;
        }

        public void open(final AudioFormat wanted) throws LineUnavailableException { this.open(wanted, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() throws LineUnavailableException { this.open(this.format); }

        @Override
        public synchronized void close() {
            if (this.open) {
                this.stop();
                this.open = false;
                this.closed();
                this.notifyAll();
            }
        }

        @Override
        public synchronized void start() {
            if (this.open && !this.running) {
                this.startNanos = System.nanoTime();
                this.running = true;
            }
        }

        @Override
        public synchronized void stop() {
            if (this.running) {
                this.clockBase = this.clock();
                this.running = false;
                this.notifyAll();
            }
        }

        /** Frames the device has moved since the line was opened. */
        final long clock() {
            if (!this.running) {
                return this.clockBase;
            }
            final long nanos = System.nanoTime() - this.startNanos;
            return this.clockBase + nanos / 1_000_000_000L * this.rate + nanos % 1_000_000_000L * this.rate / 1_000_000_000L;
        }

        /** Waits about as long as the device takes for the given frames; false when interrupted. */
        final boolean await(final long frames) {
            try {
                TimeUnit.NANOSECONDS.timedWait(this, Math.max(1L, (frames * 1_000_000_000L + this.rate - 1) / this.rate));
                return true;
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        final void checkFrames(final int length) {
            if (length % this.frameSize != 0) {
                throw new IllegalArgumentException("Not a whole number of frames: " + length + " bytes");
            }
        }

        @Override public boolean isOpen() { return this.open; }
        @Override public boolean isRunning() { return this.running; }
        @Override public boolean isActive() { return this.running; }
        @Override public AudioFormat getFormat() { return this.format; }
        @Override public int getBufferSize() { return this.bufferFrames * this.frameSize; }
        @Override public Line.Info getLineInfo() { return this.info; }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public int getFramePosition() { return (int) this.getLongFramePosition(); }
        @Override public long getMicrosecondPosition() { return this.getLongFramePosition() * 1_000_000L / this.rate; }
    }

    private static final class Microphone extends Stream implements TargetDataLine {
        private byte[] pcm = new byte[0];
        private long position;

        Microphone() { super(TargetDataLine.class, new AudioFormat(48_000F, 16, 1, true, false)); }

        @Override
        void opened() throws LineUnavailableException {
            this.position = 0L;
            final String name = System.getProperty("standin.microphone");
            try {
                this.pcm = name == null || !Files.isRegularFile(Path.of(name)) ? new byte[0] : dataChunk(Files.readAllBytes(Path.of(name)));
            } catch (final IOException exception) {
                throw (LineUnavailableException) new LineUnavailableException("Cannot read " + name).initCause(exception);
            }
        }

        /** The samples of a WAV file: the chunks after the RIFF header are walked up to "data". */
        private static byte[] dataChunk(final byte[] wav) throws LineUnavailableException {
            final ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))
                    || !"WAVE".equals(new String(wav, 8, 4, StandardCharsets.US_ASCII))) {
                throw new LineUnavailableException("Not a WAV file");
            }
            for (long at = 12; at + 8 <= wav.length; ) {
                final long size = bytes.getInt((int) at + 4) & 0xFFFF_FFFFL;
                if ("data".equals(new String(wav, (int) at, 4, StandardCharsets.US_ASCII))) {
                    return Arrays.copyOfRange(wav, (int) at + 8, (int) Math.min(wav.length, at + 8 + size));
                }
                at += 8 + size + (size & 1);
            }
            return new byte[0];
        }

        @Override void closed() { this.pcm = new byte[0]; }

        @Override
        public synchronized int read(final byte[] buffer, final int offset, final int length) {
            this.checkFrames(length);
            int done = 0;
            while (done < length && this.open) {
                final long clock = this.clock();
                final long wanted = (length - done) / this.frameSize;
                // As on a device, audio not read within a buffer's time is lost.
                this.position = Math.max(this.position, clock - this.bufferFrames);
                final int frames = (int) Math.min(wanted, clock - this.position);
                if (frames > 0) {
                    final int from = (int) Math.min(this.pcm.length, this.position * this.frameSize);
                    final int to = (int) Math.min(this.pcm.length, (this.position + frames) * this.frameSize);
                    System.arraycopy(this.pcm, from, buffer, offset + done, to - from);
                    Arrays.fill(buffer, offset + done + to - from, offset + done + frames * this.frameSize, (byte) 0);
                    this.position += frames;
                    done += frames * this.frameSize;
                } else if (!this.running || !this.await(Math.min(wanted, this.bufferFrames))) {
                    break;
                }
            }
            return done;
        }

        @Override public synchronized int available() {
            return (int) Math.min(this.clock() - this.position, this.bufferFrames) * this.frameSize;
        }
        @Override public synchronized void drain() { }
        @Override public synchronized void flush() { this.position = Math.max(this.position, this.clock()); }
        @Override public synchronized long getLongFramePosition() { return this.clock(); }
    }

    private static final class Speaker extends Stream implements SourceDataLine {
        private RandomAccessFile file;
        private long end, written, dataBytes;

        Speaker() { super(SourceDataLine.class, new AudioFormat(48_000F, 16, 2, true, false)); }

        @Override
        void opened() throws LineUnavailableException {
            this.end = this.written = this.dataBytes = 0L;
            final String name = System.getProperty("standin.speaker");
            try {
                if (name != null) {
                    this.file = new RandomAccessFile(name, "rw");
                    this.file.setLength(0L);
                    this.file.write(this.header());
                }
            } catch (final IOException exception) {
                throw (LineUnavailableException) new LineUnavailableException("Cannot write " + name).initCause(exception);
            }
        }

        private byte[] header() {
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + this.dataBytes))
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                    .putShort((short) this.format.getChannels()).putInt(this.rate).putInt(this.rate * this.frameSize)
                    .putShort((short) this.frameSize).putShort((short) this.format.getSampleSizeInBits())
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) this.dataBytes).array();
        }

        @Override
        void closed() {
            try {
                if (this.file != null) {
                    this.file.close();
                }
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            } finally {
                this.file = null;
            }
        }

        @Override
        public synchronized int write(final byte[] buffer, final int offset, final int length) {
            this.checkFrames(length);
            int done = 0;
            while (done < length && this.open) {
                final long clock = this.clock();
                final long queued = Math.max(0L, this.end - clock);
                final long wanted = (length - done) / this.frameSize;
                final int frames = (int) Math.min(wanted, this.bufferFrames - queued);
                if (frames > 0) {
                    // The WAV sizes are fixed after every write, so the file stays valid while running.
                    if (this.file != null) {
                        try {
                            this.file.seek(44 + this.dataBytes);
                            this.file.write(buffer, offset + done, frames * this.frameSize);
                            this.dataBytes += frames * this.frameSize;
                            this.file.seek(0L);
                            this.file.write(this.header());
                        } catch (final IOException exception) {
                            throw new UncheckedIOException(exception);
                        }
                    }
                    // After an underrun the new audio plays from now on.
                    this.end = Math.max(this.end, clock) + frames;
                    this.written += frames;
                    done += frames * this.frameSize;
                } else if (!this.running || !this.await(queued - this.bufferFrames + Math.min(wanted, this.bufferFrames))) {
                    break;
                }
            }
            return done;
        }

        @Override public synchronized int available() {
            return (int) (this.bufferFrames - Math.max(0L, this.end - this.clock())) * this.frameSize;
        }
        @Override public synchronized void drain() {
            // Java Sound's drain on a stopped line that still has queued data blocks until the
            // line is started again and the queue empties. This one returns at once when the line
            // is not running.
            while (this.running && this.end > this.clock() && this.await(this.end - this.clock())) {
            }
        }
        @Override public synchronized void flush() { this.end = Math.min(this.end, this.clock()); }
        @Override public synchronized long getLongFramePosition() { return this.written - Math.max(0L, this.end - this.clock()); }
    }
}
