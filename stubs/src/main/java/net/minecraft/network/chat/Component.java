// Stand-in for Minecraft's Component: text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(final String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    /** The own text, without siblings. */
    String contents();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        final StringBuilder builder = new StringBuilder(this.contents());
        for (final Component sibling : this.getSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    default MutableComponent copy() {
        final MutableComponent copy = new MutableComponent(this.contents(), this.getStyle());
        this.getSiblings().forEach(copy::append);
        return copy;
    }
}
