// Stand-in for the sign-in (session) service: records each joinServer call and prints it; sends nothing anywhere.
package standin.game;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionService implements MinecraftSessionService {
    /** The server ids joined so far, in order. */
    public final List<String> joined = new CopyOnWriteArrayList<>();

    @Override
    public void joinServer(final UUID profileId, final String authenticationToken, final String serverId) {
        // Always succeeds, unlike authlib's, which can throw.
        this.joined.add(serverId);
        System.out.println("[Session] joinServer " + profileId + " " + serverId);
    }
}
