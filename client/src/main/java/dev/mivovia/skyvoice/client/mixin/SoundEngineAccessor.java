package dev.mivovia.skyvoice.client.mixin;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sound engine's OpenAL channel allocator to the voice engine.
 */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor
{
    /**
     * Gives the voice engine the sound engine's channel allocator, so voice sources come from the
     * same pool as game sounds.
     */
    @Accessor("channelAccess")
    ChannelAccess skyvoice$getChannelAccess();
}
