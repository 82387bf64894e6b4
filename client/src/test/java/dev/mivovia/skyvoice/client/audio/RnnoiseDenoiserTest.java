/*
 * Tests the RNNoise denoiser once the library is present. The first test feeds seeded noise and
 * then a loud tone, and checks both the returned speech probability and what process leaves in the
 * array. The second test forces a runtime failure and checks that the engine reports the fallback.
 */
package dev.mivovia.skyvoice.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Runs with the RNNoise stand-in library on java.library.path (see the surefire settings). */
class RnnoiseDenoiserTest {
    /**
     * Sums squares in double, so a full-scale sample of 32767 squared (about 1.07e9) times 960
     * cannot overflow; an empty array gives 0/0, which is NaN.
     */
    private static double rms(final short[] pcm) {
        double energy = 0;
        for (final short sample : pcm) {
            energy += (double) sample * sample;
        }
        return Math.sqrt(energy / pcm.length);
    }

    @Test
    void withTheLibraryNoiseIsAttenuatedAndSpeechScoresHigh() {
        RnnoiseDenoiser.preflight();
        assertEquals(RnnoiseDenoiser.Availability.AVAILABLE, RnnoiseDenoiser.availability());
        final RnnoiseDenoiser denoiser = RnnoiseDenoiser.tryCreate();
        assertNotNull(denoiser);
        try {
            final Random random = new Random(7);
            float noiseProbability = 1;
            short[] noise = new short[960];
            // Fifty frames give the model time to adapt. Each pass replaces noise, so only the
            // last frame's probability and samples are checked.
            for (int frame = 0; frame < 50; frame++) {
                noise = new short[960];
                for (int index = 0; index < noise.length; index++) {
                    noise[index] = (short) (random.nextGaussian() * 150);
                }
                noiseProbability = denoiser.process(noise);
            }
            assertTrue(noiseProbability < 0.2, "noise " + noiseProbability);
            // The array is measured after process, so process changes the samples in place.
            // Gaussian noise with deviation 150 starts near an RMS of 150 and must fall below 40.
            assertTrue(rms(noise) < 40, "noise left " + rms(noise));

            final short[] voice = new short[960];
            for (int index = 0; index < voice.length; index++) {
                // A 220 Hz tone sampled at 48 kHz with amplitude 6000 has an RMS near 6000/√2 ≈
                // 4243, and it must keep more than 2000 after processing.
                voice[index] = (short) (6000 * Math.sin(2 * Math.PI * 220 * index / 48_000.0));
            }
            assertTrue(denoiser.process(voice) > 0.9);
            assertTrue(rms(voice) > 2000);
        } finally {
            RnnoiseDenoiser.closeQuietly(denoiser);
        }
        RnnoiseDenoiser.closeQuietly(null);
    }

    @Test
    void aRuntimeFailureSwitchesToTheAdaptiveFallback() {
        RnnoiseDenoiser.preflight();
        final AudioEngine engine = new AudioEngine(null, false, "", "push_to_talk", false, false, 0.035,
                true, true, 1, 1, 48);
        assertEquals("RNNOISE", engine.noiseSuppressionMode());
        // The failure is recorded globally, so an engine built before it changes its reported
        // mode, and tryCreate returns null from then on.
        RnnoiseDenoiser.reportRuntimeFailure(new UnsatisfiedLinkError("gone"));
        assertEquals("ADAPTIVE FALLBACK", engine.noiseSuppressionMode());
        assertNull(RnnoiseDenoiser.tryCreate());
    }
}
