// Stand-in for Minecraft's PlayerSkin: here the colour the face stand-in draws.
package net.minecraft.world.entity.player;

/**
 * Only a colour here, while Minecraft's holds textures and a model.
 */
public record PlayerSkin(int faceColor) {
}
