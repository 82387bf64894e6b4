package dev.mivovia.skyvoice.client.mixin;

import com.mojang.blaze3d.audio.Channel;

import dev.mivovia.skyvoice.client.audio.VoiceChannelBridge;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class ChannelVoiceMixin implements VoiceChannelBridge
{
    @Unique
    private static final int SKYVOICE_MAX_QUEUED_BUFFERS = 8;
    /**
     * Buffers are uploaded as 16-bit mono at this rate, so each sample in the array is one 48
     * kHz frame.
     */
    @Unique
    private static final int SKYVOICE_SAMPLE_RATE = 48_000;

    @Shadow
    @Final
    private int source;

    @Unique
    private boolean skyvoice$voiceChannel;
    @Unique
    private boolean skyvoice$startedOnce;
    @Unique
    private long skyvoice$underruns;

    @Override
    public void skyvoice$queueVoiceFrame(final short[] pcm)
    {
        this.skyvoice$voiceChannel = true;
        // Buffers that have finished playing are freed on every frame, so the queue count below
        // covers only pending audio.
        this.skyvoice$removeProcessedBuffers();

        // Drop stale audio instead of letting latency accumulate when the queue is full.
        int queuedBuffers = AL10.alGetSourcei(this.source, AL10.AL_BUFFERS_QUEUED);
        if (queuedBuffers >= SKYVOICE_MAX_QUEUED_BUFFERS)
        {
            // Stopping the source marks every queued buffer as processed, so all of them can be
            // unqueued and deleted here.
            AL10.alSourceStop(this.source);
            this.skyvoice$removeAllBuffers();
            queuedBuffers = 0;
            // The restart after this deliberate stop is not an underrun.
            this.skyvoice$startedOnce = false;
        }
        // A stopped source, whether it drained or was stopped above, counts every queued buffer as
        // processed, so new buffers would be freed on the next frame before three could collect.
        // Rewinding it keeps them queued until playback restarts below.
        if (AL10.alGetSourcei(this.source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED)
        {
            AL10.alSourceRewind(this.source);
        }

        final int buffer = AL10.alGenBuffers();
        AL10.alBufferData(
            buffer,
            AL10.AL_FORMAT_MONO16,
            pcm,
            SKYVOICE_SAMPLE_RATE
        );
        AL10.alSourceQueueBuffers(this.source, buffer);
        queuedBuffers++;

        final int state = AL10.alGetSourcei(this.source, AL10.AL_SOURCE_STATE);
        // Playback starts only once three buffers are queued, which gives some jitter headroom. A
        // source that is not playing here either never started or ran out of queued audio.
        if (state != AL10.AL_PLAYING && queuedBuffers >= 3)
        {
            // The first start, and the first after an overflow stop, is not an underrun. Every other
            // restart means playback drained the queue.
            if (this.skyvoice$startedOnce)
            {
                this.skyvoice$underruns++;
            }
            AL10.alSourcePlay(this.source);
            this.skyvoice$startedOnce = true;
        }
    }

    @Override
    public long skyvoice$getVoiceUnderruns()
    {
        return this.skyvoice$underruns;
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void skyvoice$releaseVoiceBuffers(final CallbackInfo callback)
    {
        // Only channels that have queued voice frames own buffers created here. Other channels
        // keep the engine's normal destroy path untouched.
        if (!this.skyvoice$voiceChannel)
        {
            return;
        }

        AL10.alSourceStop(this.source);
        this.skyvoice$removeAllBuffers();
    }

    @Unique
    private void skyvoice$removeProcessedBuffers()
    {
        final int processed = AL10.alGetSourcei(this.source, AL10.AL_BUFFERS_PROCESSED);
        if (processed <= 0)
        {
            return;
        }

        final int[] buffers = new int[processed];
        AL10.alSourceUnqueueBuffers(this.source, buffers);
        AL10.alDeleteBuffers(buffers);
    }

    @Unique
    private void skyvoice$removeAllBuffers()
    {
        final int queued = AL10.alGetSourcei(this.source, AL10.AL_BUFFERS_QUEUED);
        if (queued <= 0)
        {
            return;
        }

        final int[] buffers = new int[queued];
        AL10.alSourceUnqueueBuffers(this.source, buffers);
        AL10.alDeleteBuffers(buffers);
    }
}
