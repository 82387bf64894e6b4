// Stand-in for Minecraft's TitleScreen: shown while no world is open; draws the game's name.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft 26.2 (stand-in)"));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float delta) {
        // A gradient and title text only; the real title screen draws a panorama, logo and menu
        // buttons.
        graphics.fillGradient(0, 0, this.width, this.height, 0xFF3A5F8A, 0xFF1B2A3A);
        graphics.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, this.height / 3,
                0xFFFFFFFF, true);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
