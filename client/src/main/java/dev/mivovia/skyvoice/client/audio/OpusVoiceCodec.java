package dev.mivovia.skyvoice.client.audio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus through Concentus (pure Java, so it loads on every platform): 48 kHz mono, 960-sample (20 ms)
 * frames, VoIP application with in-band FEC.
 */
public final class OpusVoiceCodec {
    private static final int SAMPLE_RATE = 48_000;
    /**
     * 960 samples at 48 kHz is 20 ms.
     */
    private static final int FRAME_SAMPLES = 960;

    private OpusVoiceCodec() {
    }

    public static Encoder newEncoder() {
        try {
            return new Encoder(new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP));
        } catch (final OpusException exception) {
            throw new IllegalStateException("Opus encoder could not be created", exception);
        }
    }

    public static Decoder newDecoder() {
        try {
            return new Decoder(new OpusDecoder(SAMPLE_RATE, 1));
        } catch (final OpusException exception) {
            throw new IllegalStateException("Opus decoder could not be created", exception);
        }
    }

    public static final class Encoder {
        private final OpusEncoder encoder;

        private Encoder(final OpusEncoder encoder) {
            this.encoder = encoder;
            this.encoder.setUseInbandFEC(true);
            // The encoder adds FEC only when it expects loss; at 10% each packet carries a
            // low-rate copy of the frame before it.
            this.encoder.setPacketLossPercent(10);
        }

        /** Encodes one 960-sample frame into out; returns the bytes written, or 0 on failure. */
        public int encode(final short[] pcm, final byte[] out) {
            try {
                // pcm must hold at least 960 samples, and out.length caps the packet size. A 0
                // return means nothing was encoded and there is nothing to send.
                return this.encoder.encode(pcm, 0, FRAME_SAMPLES, out, 0, out.length);
            } catch (final OpusException exception) {
                return 0;
            }
        }
    }

    public static final class Decoder {
        private final OpusDecoder decoder;

        private Decoder(final OpusDecoder decoder) {
            this.decoder = decoder;
        }

        /**
         * Decodes one packet into out; with fec, decodes the redundancy the packet carries for the
         * frame before it instead.
         */
        public boolean decode(final byte[] packet, final boolean fec, final short[] out) {
            try {
                // Returns false when the packet is rejected or yields no samples. out must hold
                // 960 samples either way.
                return this.decoder.decode(packet, 0, packet.length, out, 0, FRAME_SAMPLES, fec) > 0;
            } catch (final OpusException exception) {
                return false;
            }
        }

        /** Fills out with a concealment frame extrapolated from the decoder's history. */
        public boolean conceal(final short[] out) {
            try {
                // A null packet of length 0 asks Opus for loss concealment, which synthesizes 960
                // samples from earlier frames.
                return this.decoder.decode(null, 0, 0, out, 0, FRAME_SAMPLES, false) > 0;
            } catch (final OpusException exception) {
                return false;
            }
        }

        public void reset() {
            // Clears the decoder history, so a following conceal or FEC decode has no earlier
            // speech to draw on.
            this.decoder.resetState();
        }
    }
}
