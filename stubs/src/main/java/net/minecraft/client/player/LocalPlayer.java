// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public final class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(final GameProfile profile) {
        super(profile);
    }
}
