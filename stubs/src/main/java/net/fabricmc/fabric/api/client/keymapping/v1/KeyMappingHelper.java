// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MOD_KEY_MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(final KeyMapping mapping) {
        for (final KeyMapping existing : MOD_KEY_MAPPINGS) {
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
            }
        }
        MOD_KEY_MAPPINGS.add(mapping);
        return mapping;
    }

    public static List<KeyMapping> registered() {
        return List.copyOf(MOD_KEY_MAPPINGS);
    }
}
