// Stand-in for Minecraft's Screen: a full-window GUI layer with widgets, focus and input handlers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Called by the game whenever the screen is shown or resized. */
    public final void init(final int width, final int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
        this.width = width;
        this.height = height;
        this.widgets.clear();
        this.focused = null;
        this.init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(final T widget) {
        this.widgets.add(widget);
        return widget;
    }

    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float delta) {
        for (final AbstractWidget widget : this.widgets) {
            widget.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    public AbstractWidget getFocused() {
        return this.focused;
    }

    public void setFocused(final AbstractWidget widget) {
        if (this.focused != null && this.focused != widget) {
            this.focused.setFocused(false);
        }
        this.focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
        for (final AbstractWidget widget : this.widgets) {
            if (widget.isMouseOver(event.x(), event.y())) {
                this.setFocused(widget);
                return true;
            }
        }
        this.setFocused(null);
        return false;
    }

    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        // Always false here; the real Screen hands a left-button drag to the focused widget while
        // dragging.
        return false;
    }

    public boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontal,
            final double vertical) {
        // Always false here; the real Screen passes a scroll to the widget under the mouse.
        return false;
    }

    public boolean keyPressed(final KeyEvent event) {
        // Only Escape is handled before the focused widget gets the key; the real Screen also
        // moves focus with Tab and the arrow keys.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    public boolean charTyped(final CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
