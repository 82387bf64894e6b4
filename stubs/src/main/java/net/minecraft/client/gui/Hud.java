// Stand-in for the in-game HUD state: the overlay message above the hotbar, also printed to
// standard output so a run can be followed without screenshots.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Hud {
    private Component overlayMessage;
    private int overlayTicks;

    /**
     * animateColor is ignored; Minecraft cycles the message's hue.
     */
    public void setOverlayMessage(final Component message, final boolean animateColor) {
        this.overlayMessage = message;
        this.overlayTicks = 60;
        System.out.println("[HUD] " + message.getString());
    }

    public Component overlayMessage() {
        return this.overlayTicks > 0 ? this.overlayMessage : null;
    }

    public void tick() {
        if (this.overlayTicks > 0) {
            this.overlayTicks--;
        }
    }

    void extractOverlayMessage(final GuiGraphicsExtractor graphics, final Font font) {
        final Component message = this.overlayMessage();
        if (message != null) {
            graphics.text(font, message, (graphics.guiWidth() - font.width(message)) / 2,
                    graphics.guiHeight() - 68, 0xFFFFFFFF, true);
        }
    }
}
