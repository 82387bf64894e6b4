// Stand-in for Minecraft's Player: an entity with a game profile and eyes 1.62 blocks up.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile profile;

    protected Player(final GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return this.profile;
    }

    @Override
    public Component getName() {
        return Component.literal(this.profile.name());
    }

    /**
     * Fixed here, while Minecraft's changes with pose, such as crouching.
     */
    @Override
    public float getEyeHeight() {
        return 1.62F;
    }
}
