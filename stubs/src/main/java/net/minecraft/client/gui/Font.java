// Stand-in for Minecraft's Font: text metrics and drawing through an AWT font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public final class Font {
    public final int lineHeight = 9;
    /**
     * Widths are measured and text drawn with an AWT sans-serif font, so they differ from those of
     * Minecraft's own glyphs.
     */
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics;

    public Font() {
        final Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        this.metrics = scratch.getFontMetrics(this.awtFont);
        scratch.dispose();
    }

    public int width(final String text) {
        return this.metrics.stringWidth(text);
    }

    public int width(final Component text) {
        return this.width(text.getString());
    }

    java.awt.Font awtFont() {
        return this.awtFont;
    }

    int ascent() {
        return this.metrics.getAscent();
    }
}
