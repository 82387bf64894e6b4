// Stand-in for Minecraft's GameRenderer: here only the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public final class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return this.mainCamera;
    }
}
