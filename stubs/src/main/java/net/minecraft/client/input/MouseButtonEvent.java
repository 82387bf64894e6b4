// Stand-in for Minecraft's MouseButtonEvent: a click position in GUI coordinates and the button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
