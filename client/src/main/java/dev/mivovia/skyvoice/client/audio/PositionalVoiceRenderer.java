package dev.mivovia.skyvoice.client.audio;

public final class PositionalVoiceRenderer implements AutoCloseable {
    public PositionalVoiceRenderer() { }
    public boolean submit(final String peerId, final short[] pcm, final double x, final double y, final double z, final double gain) { throw new UnsupportedOperationException("TODO"); }
    public void clear() { throw new UnsupportedOperationException("TODO"); }
    public void remove(final String peerId) { throw new UnsupportedOperationException("TODO"); }
    public long playbackUnderruns() { throw new UnsupportedOperationException("TODO"); }
    @Override
    public void close() { throw new UnsupportedOperationException("TODO"); }
}
