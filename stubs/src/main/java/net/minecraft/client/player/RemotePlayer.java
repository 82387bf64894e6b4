// Stand-in for Minecraft's RemotePlayer: another player in the client's level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public final class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(final GameProfile profile) {
        super(profile);
    }
}
