// Stand-in for Minecraft's Entity: position, rotation and the under-water flag.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean underWater;

    protected Entity(final UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public abstract Component getName();

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setPos(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(final float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(final float xRot) {
        this.xRot = xRot;
    }

    public float getEyeHeight() {
        // Always 0 here; the real Entity takes its eye height from its dimensions.
        return 0F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(this.x, this.y + this.getEyeHeight(), this.z);
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(this.xRot, this.yRot);
    }

    public boolean isUnderWater() {
        // A stored flag here; the real Entity works it out from the fluid at its eyes.
        return this.underWater;
    }

    public void setUnderWater(final boolean underWater) {
        this.underWater = underWater;
    }

    public double distanceToSqr(final Entity other) {
        final double dx = this.x - other.x;
        final double dy = this.y - other.y;
        final double dz = this.z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
