/*
 * Exposes SoundManager's private soundEngine field through a getter that Mixin generates when the
 * class loads.
 */
package dev.mivovia.skyvoice.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor
{
    /**
     * Mixin looks up this exact field name in SoundManager when it applies the accessor.
     */
    @Accessor("soundEngine")
    SoundEngine skyvoice$getSoundEngine();
}
