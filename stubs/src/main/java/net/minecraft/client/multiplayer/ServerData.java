// Stand-in for Minecraft's ServerData: the entry of the server the client is connected to.
package net.minecraft.client.multiplayer;

public final class ServerData {
    public String name;
    public String ip;

    public ServerData(final String name, final String ip) {
        this.name = name;
        this.ip = ip;
    }
}
