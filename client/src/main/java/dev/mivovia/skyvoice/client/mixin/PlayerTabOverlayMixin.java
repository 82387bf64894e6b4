package dev.mivovia.skyvoice.client.mixin;

import dev.mivovia.skyvoice.client.SkyVoiceClient;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin
{
    /**
     * Injected at RETURN, so the indicator follows whatever name the game built.
     */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void skyvoice$appendMicIndicator(final PlayerInfo info,
        final CallbackInfoReturnable<Component> callback)
    {
        // The indicator is null when icons are off or the player is not a voice peer; the name
        // is then left as it is.
        final Component indicator = SkyVoiceClient.playerMicIndicator(info.getProfile().id());
        if (indicator != null)
        {
            // copy() appends to a new component and leaves the original return value unchanged.
            callback.setReturnValue(callback.getReturnValue().copy().append(indicator));
        }
    }
}
