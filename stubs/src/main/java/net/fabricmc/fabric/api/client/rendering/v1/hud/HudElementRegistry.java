// Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers, the game's own and the mods'.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /**
     * Only two of the game's layers exist here, where Fabric API has them all. Attaching before
     * any other vanilla id throws.
     */
    private static final List<Layer> LAYERS = new ArrayList<>(List.of(
            new Layer(VanillaHudElements.OVERLAY_MESSAGE,
                    (graphics, delta) -> Minecraft.getInstance().gui.extractOverlayMessage(graphics, delta)),
            // The stand-in has no chat; the layer keeps its place in the order.
            new Layer(VanillaHudElements.CHAT, (graphics, delta) -> {
            })));

    private HudElementRegistry() {
    }

    public static synchronized void attachElementBefore(final Identifier beforeThis, final Identifier identifier,
            final HudElement element) {
        for (int index = 0; index < LAYERS.size(); index++) {
            if (LAYERS.get(index).id().equals(beforeThis)) {
                LAYERS.add(index, new Layer(identifier, element));
                return;
            }
        }
        throw new IllegalArgumentException("No HUD element " + beforeThis);
    }

    public static synchronized List<Identifier> ids() {
        return LAYERS.stream().map(Layer::id).toList();
    }

    /** Draws every layer in order; called by the game's Gui. */
    public static void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        final List<Layer> layers;
        synchronized (HudElementRegistry.class) {
            layers = List.copyOf(LAYERS);
        }
        for (final Layer layer : layers) {
            layer.element().extractRenderState(graphics, deltaTracker);
        }
    }

    private record Layer(Identifier id, HudElement element) {
    }
}
