// Stand-in for Minecraft's KeyEvent: a key press sent to a screen.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
