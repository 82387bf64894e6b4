package dev.mivovia.skyvoice.client.audio;

public final class OpusVoiceCodec {
    private OpusVoiceCodec() {
    }

    public static Encoder newEncoder() { throw new UnsupportedOperationException("TODO"); }
    public static Decoder newDecoder() { throw new UnsupportedOperationException("TODO"); }

    public static final class Encoder {
        public int encode(final short[] pcm, final byte[] out) { throw new UnsupportedOperationException("TODO"); }
    }

    public static final class Decoder {
        public boolean decode(final byte[] packet, final boolean fec, final short[] out) { throw new UnsupportedOperationException("TODO"); }
        public boolean conceal(final short[] out) { throw new UnsupportedOperationException("TODO"); }
        public void reset() { throw new UnsupportedOperationException("TODO"); }
    }
}
