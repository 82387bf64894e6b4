/*
 * Drives AudioEngine.RemoteSpeaker with real Opus packets: tests offer chosen sequence numbers,
 * poll decoded frames, and read counters from the speaker's diagnostics by reflection. Gaps,
 * duplicates, wraparound, starvation and a broken packet each show up as frame counts, concealment
 * gains of 0.9 and specific counter values. Two private static helpers, proximityGain and
 * softLimit, are called reflectively through invoke with fixed numeric expectations.
 */
package dev.mivovia.skyvoice.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class AudioEngineTest {
    /**
     * Built once for all tests; the i-th offered packet is always PACKETS[i], whatever sequence
     * number it is given.
     */
    private static final byte[][] PACKETS = tonePackets(12);

    /** Twelve consecutive 20 ms Opus packets of a 440 Hz tone. */
    private static byte[][] tonePackets(final int count) {
        final OpusVoiceCodec.Encoder encoder = OpusVoiceCodec.newEncoder();
        final byte[][] packets = new byte[count][];
        for (int frame = 0; frame < count; frame++) {
            // 960 samples is 20 ms at 48 kHz; the phase uses frame * 960 + index, so the tone runs
            // on unbroken across packets.
            final short[] pcm = new short[960];
            for (int index = 0; index < pcm.length; index++) {
                pcm[index] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 960 + index) / 48_000.0));
            }
            final byte[] out = new byte[400];
            // encode returns the packet length, and copyOf trims the 400-byte buffer to it.
            packets[frame] = java.util.Arrays.copyOf(out, encoder.encode(pcm, out));
        }
        return packets;
    }

    /** A speaker that was offered the given sequence numbers, packet i carrying PACKETS[i]. */
    private static AudioEngine.RemoteSpeaker speaker(final int... sequences) {
        final AudioEngine.RemoteSpeaker speaker = new AudioEngine.RemoteSpeaker();
        for (int index = 0; index < sequences.length; index++) {
            speaker.offer(1F, 2F, 3F, sequences[index], PACKETS[index]);
        }
        return speaker;
    }

    /**
     * Each counter is a no-argument method on the diagnostics object, returning a long.
     */
    private static long count(final AudioEngine.RemoteSpeaker speaker, final String counter) throws Exception {
        final Object diagnostics = speaker.diagnostics();
        final Method method = diagnostics.getClass().getDeclaredMethod(counter);
        method.setAccessible(true);
        return (long) method.invoke(diagnostics);
    }

    private static void pollDecoded(final AudioEngine.RemoteSpeaker speaker, final int frames) {
        for (int frame = 0; frame < frames; frame++) {
            final AudioEngine.RemoteFrame decoded = speaker.poll();
            assertNotNull(decoded, "frame " + frame);
            // Normally decoded frames carry a concealment gain of exactly 1.0.
            assertEquals(1.0, decoded.concealmentGain());
        }
    }

    @Test
    void sequenceNumbersWrapWithoutResync() throws Exception {
        // The step from Integer.MAX_VALUE to MIN_VALUE must count as consecutive, giving zero
        // resyncs and no concealment.
        final AudioEngine.RemoteSpeaker speaker = speaker(Integer.MAX_VALUE - 2, Integer.MAX_VALUE - 1,
                Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 2);
        pollDecoded(speaker, 6);
        assertEquals(0, count(speaker, "sequenceResyncs"));
        assertEquals(0, count(speaker, "concealedFrames"));
    }

    @Test
    void waitsForThePrebufferBeforePlaying() {
        // Five frames is the minimum; packets arriving in one burst deviate from the 20 ms cadence,
        // which adds one frame of jitter allowance.
        final AudioEngine.RemoteSpeaker speaker = speaker(0, 1, 2, 3, 4);
        assertNull(speaker.poll());
        speaker.offer(1F, 2F, 3F, 5, PACKETS[5]);
        pollDecoded(speaker, 6);
    }

    @Test
    void oneMissingPacketIsRecoveredFromTheNextPacketsFec() throws Exception {
        // Packet 5 is missing. Eight frames come out of seven packets: 0 to 4, then 5 rebuilt from
        // packet 6's FEC, then 6 and 7.
        final AudioEngine.RemoteSpeaker speaker = speaker(0, 1, 2, 3, 4, 6, 7);
        pollDecoded(speaker, 8);
        assertEquals(1, count(speaker, "fecRecoveredFrames"));
        assertEquals(0, count(speaker, "concealedFrames"));
    }

    @Test
    void twoMissingPacketsAreConcealedThenRecovered() throws Exception {
        // Packets 5 and 6 are missing. Frame 5 is concealed at gain 0.9, frame 6 is rebuilt from
        // packet 7's FEC, then 7 plays.
        final AudioEngine.RemoteSpeaker speaker = speaker(0, 1, 2, 3, 4, 7);
        pollDecoded(speaker, 5);
        assertEquals(0.9, speaker.poll().concealmentGain(), 1e-9);
        pollDecoded(speaker, 2);
        assertEquals(1, count(speaker, "gapConcealedFrames"));
        assertEquals(1, count(speaker, "fecRecoveredFrames"));
    }

    @Test
    void aLargerJumpResyncsAndLateOrDuplicatePacketsAreDropped() throws Exception {
        // The duplicate 1 yields no frame. The five frames are 0, 1, 2, 3 and then 20 after one
        // resync, with nothing concealed for the jump.
        final AudioEngine.RemoteSpeaker speaker = speaker(0, 1, 1, 2, 3, 20, 4, 21);
        pollDecoded(speaker, 5);
        assertEquals(1, count(speaker, "sequenceResyncs"));
        assertEquals(0, count(speaker, "concealedFrames"));
        // 4 arrived after 20 and is behind now; 21 follows.
        pollDecoded(speaker, 1);
        assertEquals(0, count(speaker, "concealedFrames"));
    }

    @Test
    void anEmptyQueueConcealsOnceThenRebuffers() throws Exception {
        // After all six frames play, the empty queue gives one concealed frame at 0.9 and then
        // null, counted as one underrun.
        final AudioEngine.RemoteSpeaker speaker = speaker(0, 1, 2, 3, 4, 5);
        pollDecoded(speaker, 6);
        assertEquals(0.9, speaker.poll().concealmentGain(), 1e-9);
        assertNull(speaker.poll());
        assertEquals(1, count(speaker, "starvedConcealedFrames"));
        assertEquals(1, count(speaker, "bufferUnderruns"));
    }

    @Test
    void aPacketThatFailsToDecodeResetsTheSpeaker() throws Exception {
        final AudioEngine.RemoteSpeaker speaker = speaker(0, 1, 2, 3, 4);
        // TOC code 3 announces a frame-count byte that is missing: not a valid Opus packet.
        speaker.offer(1F, 2F, 3F, 5, new byte[] {(byte) 0xFF});
        // The five good frames still play before the broken packet. The failure then gives null,
        // and the next poll is still null.
        pollDecoded(speaker, 5);
        assertNull(speaker.poll());
        assertEquals(1, count(speaker, "decodeFailures"));
        assertNull(speaker.poll());
    }

    /**
     * Static methods are invoked with a null receiver; any Number result is widened to double.
     */
    private static double invoke(final String name, final Class<?>[] types, final Object... arguments)
            throws Exception {
        final Method method = AudioEngine.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return ((Number) method.invoke(null, arguments)).doubleValue();
    }

    private static double proximityGain(final double distance, final double range) throws Exception {
        return invoke("proximityGain", new Class<?>[] {double.class, double.class}, distance, range);
    }

    private static double softLimit(final double value) throws Exception {
        return invoke("softLimit", new Class<?>[] {double.class}, value);
    }

    @Test
    void proximityGainIsFullNearFadesAndReachesZeroAtRange() throws Exception {
        // At 1.75 the gain is still full, and at or past the range it is exactly zero.
        assertEquals(1.0, proximityGain(1.75, 20));
        assertEquals(0.0, proximityGain(20, 20));
        assertEquals(0.0, proximityGain(25, 20));
        // Range 20 fades from 14; at 17 the smoothstep tail is 0.5 of the inverse rolloff.
        assertEquals(0.5 / (1 + 1.65 * (17 - 1.75) / 6.4), proximityGain(17, 20), 1e-9);
        double previous = 1.0;
        // At range 48 the gain must never rise from one half-block step to the next, and never go
        // negative.
        for (double distance = 0; distance < 48; distance += 0.5) {
            final double gain = proximityGain(distance, 48);
            assertTrue(gain <= previous && gain >= 0, "at " + distance);
            previous = gain;
        }
    }

    @Test
    void softLimitPassesQuietSamplesAndCompressesLoudOnes() throws Exception {
        // Samples up to 28000 in size pass unchanged. Full scale 32767 compresses to about 31013
        // (±1), and 1e9 clamps to 32767 while larger inputs still give larger outputs.
        assertEquals(28_000, softLimit(28_000));
        assertEquals(-12_345, softLimit(-12_345));
        assertEquals(31_013, softLimit(32_767), 1);
        assertEquals(-31_013, softLimit(-32_767), 1);
        assertEquals(32_767, softLimit(1e9));
        assertTrue(softLimit(40_000) > softLimit(35_000));
    }
}
