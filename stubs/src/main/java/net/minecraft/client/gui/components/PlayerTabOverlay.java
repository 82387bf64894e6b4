// Stand-in for Minecraft's PlayerTabOverlay: the tab list, here the name shown for each entry.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /**
     * Team formatting is skipped.
     */
    public Component getNameForDisplay(final PlayerInfo info) {
        return info.getTabListDisplayName() != null
                ? info.getTabListDisplayName().copy()
                : Component.literal(info.getProfile().name());
    }
}
