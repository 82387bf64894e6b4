// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen that can be visible and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    protected final Component message;
    private int x;
    private int y;
    protected final int width;
    protected final int height;
    private boolean focused;

    protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocused(final boolean focused) {
        this.focused = focused;
    }

    /**
     * Only visibility is checked; Minecraft's widget also requires it to be active, a flag this
     * stub lacks.
     */
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return this.visible && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    public boolean keyPressed(final KeyEvent event) {
        return false;
    }

    public boolean charTyped(final CharacterEvent event) {
        return false;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
}
