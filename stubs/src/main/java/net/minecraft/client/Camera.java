// Stand-in for Minecraft's Camera: follows the local player's eyes and rotation every tick.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    public void setup(final Entity entity) {
        this.position = entity.getEyePosition();
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
    }

    public Vec3 position() {
        return this.position;
    }

    public float yRot() {
        return this.yRot;
    }

    public float xRot() {
        return this.xRot;
    }
}
