// Stand-in for Minecraft's SoundManager: the game's entry to its sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.Camera;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void init() {
        this.soundEngine.loadLibrary();
    }

    public void updateSource(final Camera camera) {
        this.soundEngine.updateSource(camera);
    }

    public void destroy() {
        this.soundEngine.destroy();
    }
}
