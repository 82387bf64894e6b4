// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(final GameProfile profile) {
        super(profile);
    }

    public PlayerSkin getSkin() {
        // A stable colour from the profile id stands in for the skin texture.
        return new PlayerSkin(0xFF000000 | (this.getUUID().hashCode() & 0x7F7F7F) + 0x404040);
    }
}
