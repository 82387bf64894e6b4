// Stand-in for Minecraft's ClientPacketListener: the connection to a server, here only its tab list.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientPacketListener {
    private final Map<UUID, PlayerInfo> listed = new LinkedHashMap<>();

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return Collections.unmodifiableCollection(this.listed.values());
    }

    public void addListed(final PlayerInfo info) {
        this.listed.put(info.getProfile().id(), info);
    }

    public void removeListed(final UUID id) {
        this.listed.remove(id);
    }
}
