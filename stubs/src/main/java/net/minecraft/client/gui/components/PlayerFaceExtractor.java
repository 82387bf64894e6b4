// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face, here a tile in the skin colour.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(final GuiGraphicsExtractor graphics, final PlayerSkin skin,
            final int x, final int y, final int size) {
        graphics.fill(x, y, x + size, y + size, skin.faceColor());
        // Two darker eyes make the tile read as a face.
        final int eye = Math.max(1, size / 8);
        graphics.fill(x + size / 4, y + size / 2, x + size / 4 + eye, y + size / 2 + eye, 0xFF202020);
        graphics.fill(x + size * 3 / 4 - eye, y + size / 2, x + size * 3 / 4, y + size / 2 + eye, 0xFF202020);
    }
}
