// Stand-in for Minecraft's InputConstants: GLFW key codes and their display names.
package com.mojang.blaze3d.platform;

import java.util.Locale;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN, "NOT BOUND");

    private InputConstants() {
    }

    /** Looks a key up by its name as the stand-in's commands write it: V, M, N, ESCAPE, ... */
    public static Key getKey(final String name) {
        final String upper = name.toUpperCase(Locale.ROOT);
        if (upper.length() == 1 && Character.isLetterOrDigit(upper.charAt(0))) {
            return new Key(upper.charAt(0), upper);
        }
        return switch (upper) {
            case "ESCAPE" -> new Key(GLFW.GLFW_KEY_ESCAPE, upper);
            case "ENTER" -> new Key(GLFW.GLFW_KEY_ENTER, upper);
            case "BACKSPACE" -> new Key(GLFW.GLFW_KEY_BACKSPACE, upper);
            case "SPACE" -> new Key(GLFW.GLFW_KEY_SPACE, upper);
            case "TAB" -> new Key(GLFW.GLFW_KEY_TAB, upper);
            default -> throw new IllegalArgumentException("Unknown key " + name);
        };
    }

    public static Key getKey(final int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_UNKNOWN) {
            return UNKNOWN;
        }
        if ((keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z)
                || (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9)) {
            return new Key(keyCode, String.valueOf((char) keyCode));
        }
        return new Key(keyCode, "KEY " + keyCode);
    }

    /**
     * Display names here are plain strings, such as "V" or "KEY " followed by the code, where
     * Minecraft's Key gives a translated Component.
     */
    public record Key(int getValue, String getDisplayName) {
    }
}
