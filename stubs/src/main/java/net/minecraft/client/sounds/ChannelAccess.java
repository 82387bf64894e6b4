// Stand-in for Minecraft's ChannelAccess: hands out channel handles whose work runs on the sound
// thread.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = ConcurrentHashMap.newKeySet();
    private final Library library;
    private final Executor executor;

    public ChannelAccess(final Library library, final Executor executor) {
        this.library = library;
        this.executor = executor;
    }

    /** Completes on the sound thread with a handle, or with null when the pool has no channel left. */
    public CompletableFuture<ChannelHandle> createHandle(final Library.Pool pool) {
        return CompletableFuture.supplyAsync(() -> {
            final Channel channel = this.library.acquireChannel(pool);
            if (channel == null) {
                return null;
            }
            final ChannelHandle handle = new ChannelHandle(channel);
            this.channels.add(handle);
            return handle;
        }, this.executor);
    }

    /** Releases every handle; runs on the sound thread. */
    void clear() {
        this.channels.forEach(ChannelHandle::releaseNow);
    }

    public class ChannelHandle {
        private Channel channel;
        private volatile boolean stopped;

        ChannelHandle(final Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return this.stopped;
        }

        public void execute(final Consumer<Channel> task) {
            ChannelAccess.this.executor.execute(() -> {
                if (this.channel != null) {
                    task.accept(this.channel);
                }
            });
        }

        public void release() {
            this.stopped = true;
            ChannelAccess.this.executor.execute(this::releaseNow);
        }

        private void releaseNow() {
            this.stopped = true;
            if (this.channel != null) {
                ChannelAccess.this.library.releaseChannel(this.channel);
                this.channel = null;
            }
            ChannelAccess.this.channels.remove(this);
        }
    }
}
