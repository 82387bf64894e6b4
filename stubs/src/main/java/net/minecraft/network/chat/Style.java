// Stand-in for Minecraft's Style: here only the text colour (RGB, or null for the caller's colour).
package net.minecraft.network.chat;

/**
 * getColor gives an Integer here, not Minecraft's TextColor.
 */
public record Style(Integer getColor) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(final int rgb) {
        return new Style(rgb & 0xFFFFFF);
    }
}
