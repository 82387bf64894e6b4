// Stand-in for Minecraft's PlayerInfo: one entry of the tab list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

public final class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;

    public PlayerInfo(final GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return this.profile;
    }

    public Component getTabListDisplayName() {
        return this.tabListDisplayName;
    }

    public void setTabListDisplayName(final Component name) {
        this.tabListDisplayName = name;
    }
}
