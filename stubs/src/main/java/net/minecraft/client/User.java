// Stand-in for Minecraft's User: the signed-in account (name, profile id, access token).
package net.minecraft.client;

import java.util.UUID;

public final class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;

    public User(final String name, final UUID profileId, final String accessToken) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
    }

    public String getName() {
        return this.name;
    }

    public UUID getProfileId() {
        return this.profileId;
    }

    public String getAccessToken() {
        return this.accessToken;
    }
}
