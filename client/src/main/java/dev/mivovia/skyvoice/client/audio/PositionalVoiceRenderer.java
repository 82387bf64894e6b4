package dev.mivovia.skyvoice.client.audio;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import dev.mivovia.skyvoice.client.mixin.SoundEngineAccessor;
import dev.mivovia.skyvoice.client.mixin.SoundManagerAccessor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.world.phys.Vec3;

/**
 * Streams each speaker through one of the game's streaming OpenAL channels, so the game's 3-D sound
 * places the voice. All channel work runs on the sound thread through the channel handles.
 */
public final class PositionalVoiceRenderer implements AutoCloseable {
    /** A request that found no free channel, or a channel the sound engine dropped, is retried after 1 s. */
    private static final long RETRY_NANOS = 1_000_000_000L;

    private final Map<String, Voice> voices = new ConcurrentHashMap<>();
    private ChannelAccess channelAccess;
    private boolean noSoundEngine;

    public PositionalVoiceRenderer() {
    }

    /**
     * Queues the frame on the peer's channel at (x, y, z) with the given volume. Returns false while
     * the channel is not ready or there is no sound engine; the caller then mixes the frame itself.
     */
    public boolean submit(final String peerId, final short[] pcm, final double x, final double y, final double z, final double gain) {
        final ChannelAccess access = this.channelAccess();
        if (access == null) {
            return false;
        }
        try {
            final Voice voice = this.voices.get(peerId);
            // getNow never waits. It gives null while the request is pending or after it failed.
            final ChannelAccess.ChannelHandle handle = voice == null ? null : voice.handle.getNow(null);
            if (handle == null || handle.isStopped()) {
                // A pending request is left to complete; it never blocks this mixer thread.
                if (voice == null || voice.handle.isDone() && System.nanoTime() - voice.requestedNanos > RETRY_NANOS) {
                    // Mapping failure to null makes getNow return null, so a failed request takes
                    // the same retry path as a missing channel.
                    this.voices.put(peerId, new Voice(access.createHandle(Library.Pool.STREAMING).exceptionally(failure -> null)));
                }
                return false;
            }
            handle.execute(channel -> {
                // AudioEngine has already applied distance gain, so the game's attenuation stays off.
                channel.setSelfPosition(new Vec3(x, y, z));
                channel.disableAttenuation();
                channel.setRelative(false);
                channel.setVolume((float) gain);
                final VoiceChannelBridge bridge = (VoiceChannelBridge) (Object) channel;
                bridge.skyvoice$queueVoiceFrame(pcm);
                // This is written on the sound thread and read by playbackUnderruns, hence
                // volatile.
                voice.underruns = bridge.skyvoice$getVoiceUnderruns();
            });
            return true;
        } catch (final RuntimeException exception) {
            // The sound engine is shutting down and rejects work.
            return false;
        }
    }

    /** Stops every channel; a stopped source's queued buffers are freed with the next frame. */
    public void clear() {
        // Entries stay in the map, so once the retry window has passed, the next submit sees a
        // stopped handle and requests a new channel.
        this.voices.values().forEach(voice -> voice.withHandle(handle -> handle.execute(Channel::stop)));
    }

    public void remove(final String peerId) {
        // The entry leaves the map first, and a still-pending channel is released when its request
        // completes.
        final Voice voice = this.voices.remove(peerId);
        if (voice != null) {
            voice.withHandle(ChannelAccess.ChannelHandle::release);
        }
    }

    /**
     * Sums each speaker's last reported count, so removed speakers no longer contribute.
     */
    public long playbackUnderruns() {
        long underruns = 0L;
        for (final Voice voice : this.voices.values()) {
            underruns += voice.underruns;
        }
        return underruns;
    }

    @Override
    public void close() {
        this.voices.values().forEach(voice -> voice.withHandle(ChannelAccess.ChannelHandle::release));
        this.voices.clear();
    }

    private ChannelAccess channelAccess() {
        // Both fields latch: a found ChannelAccess is reused, and after one failed lookup it is
        // never tried again.
        if (this.channelAccess == null && !this.noSoundEngine) {
            try {
                this.channelAccess = ((SoundEngineAccessor) ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager())
                        .skyvoice$getSoundEngine()).skyvoice$getChannelAccess();
            } catch (final RuntimeException exception) {
                // Without the mixins (or without a game) the casts fail; AudioEngine mixes every frame.
                this.noSoundEngine = true;
            }
        }
        return this.channelAccess;
    }

    private static final class Voice {
        private final CompletableFuture<ChannelAccess.ChannelHandle> handle;
        private final long requestedNanos = System.nanoTime();
        private volatile long underruns;

        private Voice(final CompletableFuture<ChannelAccess.ChannelHandle> handle) {
            this.handle = handle;
        }

        /** Runs the action once the handle exists, now or when the pending request completes. */
        private void withHandle(final Consumer<ChannelAccess.ChannelHandle> action) {
            this.handle.thenAccept(handle -> {
                if (handle != null) {
                    action.accept(handle);
                }
            });
        }
    }
}
