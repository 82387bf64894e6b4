// Stand-in for Minecraft's GuiGraphicsExtractor: draws fills, gradients, text and scissor clips
// straight into an image of the GUI size instead of extracting render state for the GPU.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(final BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** The texts drawn so far as "x y text", in order, so a screenshot can list what it shows and where. */
    public List<String> texts() {
        return this.texts;
    }

    public int guiWidth() {
        return this.image.getWidth();
    }

    public int guiHeight() {
        return this.image.getHeight();
    }

    public void fill(final int x1, final int y1, final int x2, final int y2, final int argb) {
        this.graphics.setColor(new Color(argb, true));
        this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(final int x1, final int y1, final int x2, final int y2,
            final int topArgb, final int bottomArgb) {
        this.graphics.setPaint(new GradientPaint(0, y1, new Color(topArgb, true), 0, y2,
                new Color(bottomArgb, true)));
        this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the text and each sibling in its style colour, or in {@code argb} where it has none. */
    public void text(final Font font, final Component text, final int x, final int y, final int argb,
            final boolean shadow) {
        this.graphics.setFont(font.awtFont());
        this.texts.add(x + " " + y + " " + text.getString());
        int cursor = x;
        cursor = this.part(font, text.contents(), text.getStyle().getColor(), cursor, y, argb, shadow);
        for (final Component sibling : text.getSiblings()) {
            // Each sibling's own children take that sibling's colour here. A sibling with no
            // colour gets argb rather than the parent's colour. Minecraft instead styles every
            // nested part itself, and each part inherits its parent's style.
            cursor = this.part(font, sibling.getString(), sibling.getStyle().getColor(), cursor, y, argb, shadow);
        }
    }

    private int part(final Font font, final String value, final Integer styleRgb, final int x, final int y,
            final int argb, final boolean shadow) {
        final int color = styleRgb == null ? argb : 0xFF000000 | styleRgb;
        if (shadow) {
            this.graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            this.graphics.drawString(value, x + 1, y + 1 + font.ascent());
        }
        this.graphics.setColor(new Color(color, true));
        this.graphics.drawString(value, x, y + font.ascent());
        return x + font.width(value);
    }

    public void enableScissor(final int x1, final int y1, final int x2, final int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!this.scissors.isEmpty()) {
            area = area.intersection(this.scissors.peek());
        }
        this.scissors.push(area);
        this.graphics.setClip(area);
    }

    public void disableScissor() {
        // Popping an empty stack throws NoSuchElementException here, where Minecraft's scissor
        // stack throws IllegalStateException on underflow.
        this.scissors.pop();
        this.graphics.setClip(this.scissors.peek());
    }
}
