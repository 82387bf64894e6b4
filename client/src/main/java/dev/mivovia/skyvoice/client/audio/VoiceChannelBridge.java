package dev.mivovia.skyvoice.client.audio;

/**
 * Implemented on the game's OpenAL {@code Channel} by {@code ChannelVoiceMixin}, so the voice renderer
 * can stream 48 kHz mono frames through the game's own sources.
 */
public interface VoiceChannelBridge {
    /**
     * Queues one 20 ms frame of 16-bit mono PCM on the channel's source and starts it once enough
     * audio is queued.
     */
    void skyvoice$queueVoiceFrame(short[] pcm);

    /**
     * Counts the times the source drained its queue and had to be restarted.
     */
    long skyvoice$getVoiceUnderruns();
}
