// Stand-in for Minecraft's Library: opens the OpenAL device (real OpenAL Soft through LWJGL) and
// hands out sources from a static and a streaming pool.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public class Library {
    /**
     * The pool sizes are fixed here, whereas Minecraft's Library sizes both pools from the number
     * of sources the device reports.
     */
    private static final int STREAMING_CHANNELS = 8;
    private static final int STATIC_CHANNELS = 247;

    private final Set<Channel> streaming = new HashSet<>();
    private final Set<Channel> statics = new HashSet<>();
    private long device;
    private long context;

    /** Opens the default device; returns false when there is none. */
    public boolean init() {
        // The default device is always opened, whereas Minecraft's Library.init takes a preferred
        // device name and an HRTF setting.
        this.device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (this.device == 0L) {
            return false;
        }
        final ALCCapabilities capabilities = ALC.createCapabilities(this.device);
        this.context = ALC10.alcCreateContext(this.device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(this.context);
        AL.createCapabilities(capabilities);
        AL10.alDistanceModel(AL10.AL_INVERSE_DISTANCE_CLAMPED);
        return true;
    }

    public String getDeviceName() {
        return this.device == 0L ? null : ALC10.alcGetString(this.device, ALC10.ALC_DEVICE_SPECIFIER);
    }

    public Channel acquireChannel(final Pool pool) {
        if (this.device == 0L) {
            return null;
        }
        final Set<Channel> channels = pool == Pool.STREAMING ? this.streaming : this.statics;
        if (channels.size() >= (pool == Pool.STREAMING ? STREAMING_CHANNELS : STATIC_CHANNELS)) {
            return null;
        }
        final Channel channel = Channel.create();
        if (channel != null) {
            channels.add(channel);
        }
        return channel;
    }

    public void releaseChannel(final Channel channel) {
        if (this.streaming.remove(channel) || this.statics.remove(channel)) {
            channel.destroy();
        }
    }

    /** Places the listener at the position, facing along forward with the given up vector. */
    public void setListener(final Vec3 position, final Vec3 forward, final Vec3 up) {
        AL10.alListener3f(AL10.AL_POSITION, (float) position.x(), (float) position.y(), (float) position.z());
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[] {
                (float) forward.x(), (float) forward.y(), (float) forward.z(),
                (float) up.x(), (float) up.y(), (float) up.z()});
    }

    public void cleanup() {
        this.streaming.forEach(Channel::destroy);
        this.statics.forEach(Channel::destroy);
        this.streaming.clear();
        this.statics.clear();
        if (this.device != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(this.context);
            ALC10.alcCloseDevice(this.device);
            this.device = 0L;
        }
    }

    public enum Pool {
        STATIC,
        STREAMING
    }
}
