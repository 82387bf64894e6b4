// Stand-in for Minecraft's Channel: one OpenAL source (real OpenAL through LWJGL).
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL10;

public class Channel {
    private final int source;
    private boolean initialized = true;

    private Channel(final int source) {
        this.source = source;
    }

    /** Generates a source, or returns null when OpenAL has none left. */
    static Channel create() {
        final int[] sources = new int[1];
        AL10.alGenSources(sources);
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(sources[0]) : null;
    }

    public void destroy() {
        if (this.initialized) {
            AL10.alSourceStop(this.source);
            AL10.alDeleteSources(this.source);
            this.initialized = false;
        }
    }

    public void play() {
        AL10.alSourcePlay(this.source);
    }

    public void stop() {
        AL10.alSourceStop(this.source);
    }

    public boolean playing() {
        return AL10.alGetSourcei(this.source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public void setSelfPosition(final Vec3 position) {
        AL10.alSource3f(this.source, AL10.AL_POSITION, (float) position.x(), (float) position.y(),
                (float) position.z());
    }

    public void setVolume(final float volume) {
        AL10.alSourcef(this.source, AL10.AL_GAIN, volume);
    }

    public void disableAttenuation() {
        AL10.alSourcef(this.source, AL10.AL_ROLLOFF_FACTOR, 0F);
    }

    /**
     * Unlike Minecraft's Channel, which also switches the source to linear distance falloff, this
     * leaves the source on the device-wide model set in Library.init.
     */
    public void linearAttenuation(final float maxDistance) {
        AL10.alSourcef(this.source, AL10.AL_ROLLOFF_FACTOR, 1F);
        AL10.alSourcef(this.source, AL10.AL_MAX_DISTANCE, maxDistance);
        AL10.alSourcef(this.source, AL10.AL_REFERENCE_DISTANCE, 0F);
    }

    public void setRelative(final boolean relative) {
        AL10.alSourcei(this.source, AL10.AL_SOURCE_RELATIVE, relative ? AL10.AL_TRUE : AL10.AL_FALSE);
    }
}
