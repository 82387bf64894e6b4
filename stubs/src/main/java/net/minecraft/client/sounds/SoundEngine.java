// Stand-in for Minecraft's SoundEngine: owns the OpenAL library and the channel allocator, runs all
// OpenAL work on one sound thread and moves the listener with the camera.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class SoundEngine {
    private final Library library = new Library();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            task -> Thread.ofPlatform().name("Sound engine").daemon().unstarted(task));
    private final ChannelAccess channelAccess = new ChannelAccess(this.library, this.executor);
    private volatile boolean loaded;

    /** Opens the sound device on the sound thread and waits for it. */
    public void loadLibrary() {
        try {
            this.executor.submit(() -> {
                try {
                    this.loaded = this.library.init();
                } catch (final RuntimeException | LinkageError exception) {
                    System.err.println("[Sound] OpenAL failed: " + exception);
                }
                System.out.println(this.loaded ? "[Sound] OpenAL device: " + this.library.getDeviceName()
                        : "[Sound] No sound device; game sounds are off");
            }).get();
        } catch (final Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /** The listener stands at the camera and faces its yaw (yaw 0 faces +Z). */
    public void updateSource(final Camera camera) {
        if (!this.loaded) {
            return;
        }
        final Vec3 position = camera.position();
        // Pitch is ignored and up is fixed; Minecraft points the listener along the camera's full
        // look and up vectors.
        final Vec3 forward = Vec3.directionFromRotation(0F, camera.yRot());
        this.executor.execute(() -> this.library.setListener(position, forward, new Vec3(0, 1, 0)));
    }

    public void destroy() {
        this.executor.execute(() -> {
            this.channelAccess.clear();
            this.library.cleanup();
            this.loaded = false;
        });
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
