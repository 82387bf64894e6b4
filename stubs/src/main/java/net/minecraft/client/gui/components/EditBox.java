// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters and backspace.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Consumer<String> responder;

    public EditBox(final Font font, final int x, final int y, final int width, final int height,
            final Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.setValue(this.value.substring(0, maxLength));
        }
    }

    public void setHint(final Component hint) {
        this.hint = hint;
    }

    public void setBordered(final boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(final int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(final int color) {
        this.textColorUneditable = color;
    }

    public void setResponder(final Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        final String limited = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        if (limited.equals(this.value)) {
            return;
        }
        this.value = limited;
        if (this.responder != null) {
            this.responder.accept(limited);
        }
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!this.visible || !this.isFocused()) {
            return false;
        }
        // Every code point is appended at the end. Minecraft's box inserts at the cursor and drops
        // characters that chat does not allow, such as control characters.
        this.setValue(this.value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Only backspace is handled, and it always removes the last character. Minecraft's box
        // also handles delete, the arrow keys, home, end, select-all and the clipboard keys.
        if (!this.visible || !this.isFocused() || event.key() != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (!this.value.isEmpty()) {
            this.setValue(this.value.substring(0, this.value.length() - 1));
        }
        return true;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float delta) {
        if (!this.visible) {
            return;
        }
        if (this.bordered) {
            graphics.fill(this.getX() - 1, this.getY() - 1, this.getX() + this.width + 1,
                    this.getY() + this.height + 1, this.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xFF000000);
        }
        final int textY = this.getY() + (this.height - 8) / 2;
        if (this.value.isEmpty() && this.hint != null && !this.isFocused()) {
            graphics.text(this.font, this.hint, this.getX() + 2, textY, this.textColorUneditable, false);
        } else {
            graphics.text(this.font, Component.literal(this.value + (this.isFocused() ? "_" : "")),
                    this.getX() + 2, textY, this.textColor, false);
        }
    }
}
