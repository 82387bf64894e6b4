// Stand-in for authlib's MinecraftSessionService (not served by any registry): the sign-in
// service that tells the session server which server a player joins.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

public interface MinecraftSessionService {
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;
}
