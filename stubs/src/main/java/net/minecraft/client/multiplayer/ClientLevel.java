// Stand-in for Minecraft's ClientLevel: the level the client shows, with its players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel() {
        // Always the overworld here; the real ClientLevel takes its dimension from the server.
        super(Level.OVERWORLD);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return this.players;
    }

    public void addPlayer(final AbstractClientPlayer player) {
        this.players.removeIf(existing -> existing.getUUID().equals(player.getUUID()));
        this.players.add(player);
    }

    public void removePlayer(final AbstractClientPlayer player) {
        this.players.remove(player);
    }
}
