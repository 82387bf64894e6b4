// Stand-in for Minecraft's Services: the authlib services the client holds.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/**
 * Holds only the session service, while Minecraft's record holds several services.
 */
public record Services(MinecraftSessionService sessionService) {
}
