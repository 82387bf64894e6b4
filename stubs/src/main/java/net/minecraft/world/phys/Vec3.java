// Stand-in for Minecraft's Vec3: an immutable 3-D vector.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    /** The look vector of a pitch and yaw in degrees; yaw 0 faces +Z, yaw 90 faces -X. */
    public static Vec3 directionFromRotation(final float pitch, final float yaw) {
        final double pitchRadians = Math.toRadians(pitch);
        final double yawRadians = Math.toRadians(yaw);
        final double horizontal = Math.cos(pitchRadians);
        return new Vec3(-Math.sin(yawRadians) * horizontal, -Math.sin(pitchRadians),
                Math.cos(yawRadians) * horizontal);
    }

    public Vec3 add(final double dx, final double dy, final double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public Vec3 subtract(final Vec3 other) {
        return new Vec3(this.x - other.x, this.y - other.y, this.z - other.z);
    }

    public Vec3 scale(final double factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public double dot(final Vec3 other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public double length() {
        return Math.sqrt(this.dot(this));
    }

    public double distanceToSqr(final Vec3 other) {
        return this.subtract(other).dot(this.subtract(other));
    }

    public double distanceTo(final Vec3 other) {
        return Math.sqrt(this.distanceToSqr(other));
    }
}
