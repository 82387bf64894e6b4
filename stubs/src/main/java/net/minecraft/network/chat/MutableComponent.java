// Stand-in for Minecraft's MutableComponent: a Component that can be styled and extended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private final String contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    MutableComponent(final String contents, final Style style) {
        this.contents = contents;
        this.style = style;
    }

    public MutableComponent append(final Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(final UnaryOperator<Style> change) {
        this.style = change.apply(this.style);
        return this;
    }

    @Override
    public String contents() {
        return this.contents;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    @Override
    public String toString() {
        // Gives the plain text; the real toString also lists the contents, siblings and style.
        return this.getString();
    }
}
