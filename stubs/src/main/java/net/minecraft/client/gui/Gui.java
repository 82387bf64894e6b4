// Stand-in for Minecraft's Gui: the HUD and the current screen, drawn screen over HUD.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class Gui {
    /** The stand-in's GUI size: a 1280 x 720 window at GUI scale 2. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private int width = WIDTH;
    private int height = HEIGHT;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return this.screen;
    }

    /** Shows a screen; null closes it, which brings back the title screen when no world is open. */
    public void setScreen(final Screen next) {
        final Screen shown = next == null && this.minecraft.level == null ? new TitleScreen() : next;
        if (this.screen != null && this.screen != shown) {
            this.screen.removed();
        }
        if (shown != this.screen) {
            System.out.println("[Screen] " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        }
        this.screen = shown;
        if (shown != null) {
            shown.init(this.width, this.height);
        }
    }

    /** Resizes the GUI, as resizing the window does, and lays the current screen out again. */
    public void resize(final int width, final int height) {
        this.width = width;
        this.height = height;
        if (this.screen != null) {
            this.screen.init(width, height);
        }
    }

    public void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker,
            final int mouseX, final int mouseY) {
        if (this.minecraft.level != null && this.minecraft.player != null) {
            HudElementRegistry.extractRenderState(graphics, deltaTracker);
        }
        if (this.screen != null) {
            this.screen.extractRenderState(graphics, mouseX, mouseY,
                    deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /** Draws the vanilla overlay-message element. */
    public void extractOverlayMessage(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        this.hud.extractOverlayMessage(graphics, this.minecraft.font);
    }
}
