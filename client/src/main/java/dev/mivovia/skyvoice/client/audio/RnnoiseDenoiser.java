/*
 * Wraps the native RNNoise library, reached through downcall handles linked once, to denoise voice
 * frames in place. preflight must run first: it links the library, runs one silent frame through a
 * throwaway state and sets the shared availability that tryCreate checks. Each instance owns a
 * native state and one float buffer in its own shared arena, both freed by closeQuietly. After
 * reportRuntimeFailure, availability is UNAVAILABLE and tryCreate returns null.
 */
package dev.mivovia.skyvoice.client.audio;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RNNoise through the FFM API. Frames of 960 samples are denoised as two 480-sample halves of floats
 * at 16-bit scale.
 */
public final class RnnoiseDenoiser {
    /**
     * One rnnoise_process_frame call takes this many floats, so a 960-sample frame takes two
     * calls.
     */
    private static final int FRAME_SAMPLES = 480;
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();
    /**
     * NOT_CHECKED until preflight runs, so tryCreate returns null before then.
     */
    private static volatile Availability availability = Availability.NOT_CHECKED;
    private static MethodHandle create;
    private static MethodHandle processFrame;
    private static MethodHandle destroy;

    /**
     * A shared arena may be used and closed from any thread, not only the one that built the
     * denoiser.
     */
    private final Arena arena = Arena.ofShared();
    private final MemorySegment frame = this.arena.allocate(ValueLayout.JAVA_FLOAT, FRAME_SAMPLES);
    private final MemorySegment state;

    public enum Availability { AVAILABLE, UNAVAILABLE, NOT_CHECKED }

    private RnnoiseDenoiser() {
        // On either failure the arena is closed here, since no object is returned that could close
        // it later.
        try {
            this.state = (MemorySegment) call(create, MemorySegment.NULL);
        } catch (final RuntimeException | Error failure) {
            this.arena.close();
            throw failure;
        }
        if (this.state.equals(MemorySegment.NULL)) {
            this.arena.close();
            throw new IllegalStateException("rnnoise_create returned NULL");
        }
    }

    public static Availability availability() {
        return availability;
    }

    /** Loads the library and runs one silent frame through a fresh state; sets the availability. */
    public static void preflight() {
        try {
            link();
            final RnnoiseDenoiser probe = new RnnoiseDenoiser();
            try {
                // Calls create and process_frame once, so a library that loads but fails on use is
                // marked UNAVAILABLE now.
                probe.process(new short[FRAME_SAMPLES * 2]);
            } finally {
                closeQuietly(probe);
            }
            availability = Availability.AVAILABLE;
        } catch (final RuntimeException | LinkageError failure) {
            availability = Availability.UNAVAILABLE;
        }
    }

    /** A denoiser, or null when RNNoise is not available or the state cannot be created. */
    public static RnnoiseDenoiser tryCreate() {
        if (availability != Availability.AVAILABLE) {
            return null;
        }
        try {
            return new RnnoiseDenoiser();
        } catch (final RuntimeException | LinkageError failure) {
            reportRuntimeFailure(failure);
            return null;
        }
    }

    /** Denoises the 960-sample frame in place; returns the higher speech probability of its halves. */
    public float process(final short[] pcm) {
        float probability = 0F;
        // pcm.length must be a multiple of 480; for 960 samples the offsets are 0 and 480.
        for (int offset = 0; offset < pcm.length; offset += FRAME_SAMPLES) {
            for (int index = 0; index < FRAME_SAMPLES; index++) {
                // Samples are widened without scaling, so the floats keep the 16-bit range.
                this.frame.setAtIndex(ValueLayout.JAVA_FLOAT, index, pcm[offset + index]);
            }
            // RNNoise reads and writes the same buffer, as its own demo does.
            probability = Math.max(probability, (float) call(processFrame, this.state, this.frame, this.frame));
            for (int index = 0; index < FRAME_SAMPLES; index++) {
                final float sample = this.frame.getAtIndex(ValueLayout.JAVA_FLOAT, index);
                // Clamping before the cast keeps a loud result in range: 40000.4 rounds to 40000
                // and becomes 32767 instead of wrapping to a negative value.
                pcm[offset + index] = (short) Math.max(-32768, Math.min(32767, Math.round(sample)));
            }
        }
        return probability;
    }

    /** Switches to the adaptive fallback for good; only the first failure is logged. */
    public static void reportRuntimeFailure(final Throwable failure) {
        availability = Availability.UNAVAILABLE;
        // compareAndSet lets only one caller print, even when several fail at once.
        if (FAILURE_LOGGED.compareAndSet(false, true)) {
            System.err.println("[NSSVC] RNNoise failed, using the adaptive fallback: " + failure);
        }
    }

    public static void closeQuietly(final RnnoiseDenoiser denoiser) {
        if (denoiser == null) {
            return;
        }
        try {
            // The native state is freed before the arena that holds the frame buffer is closed.
            call(destroy, denoiser.state);
            denoiser.arena.close();
        } catch (final RuntimeException | LinkageError ignored) {
        }
    }

    private static synchronized void link() {
        // destroy is assigned last, so a non-null destroy means all three handles exist; a link
        // that failed part way runs again on the next call.
        if (destroy != null) {
            return;
        }
        // A missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("rnnoise");
        // loaderLookup sees only libraries this class loader has loaded, which is why loadLibrary
        // comes first.
        final SymbolLookup symbols = SymbolLookup.loaderLookup();
        final Linker linker = Linker.nativeLinker();
        create = linker.downcallHandle(symbols.findOrThrow("rnnoise_create"),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));
        processFrame = linker.downcallHandle(symbols.findOrThrow("rnnoise_process_frame"),
                FunctionDescriptor.of(ValueLayout.JAVA_FLOAT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
        destroy = linker.downcallHandle(symbols.findOrThrow("rnnoise_destroy"),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
    }

    private static Object call(final MethodHandle handle, final Object... arguments) {
        try {
            return handle.invokeWithArguments(arguments);
        } catch (final RuntimeException | Error failure) {
            throw failure;
        } catch (final Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }
}
