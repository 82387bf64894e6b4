package dev.mivovia.skyvoice.client.audio;

public final class RnnoiseDenoiser {
    public enum Availability { AVAILABLE, UNAVAILABLE, NOT_CHECKED }

    public static Availability availability() { throw new UnsupportedOperationException("TODO"); }
    public static void preflight() { throw new UnsupportedOperationException("TODO"); }
    public static RnnoiseDenoiser tryCreate() { throw new UnsupportedOperationException("TODO"); }
    public float process(final short[] pcm) { throw new UnsupportedOperationException("TODO"); }
    public static void reportRuntimeFailure(final Throwable failure) { throw new UnsupportedOperationException("TODO"); }
    public static void closeQuietly(final RnnoiseDenoiser denoiser) { throw new UnsupportedOperationException("TODO"); }
}
