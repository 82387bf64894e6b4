// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
