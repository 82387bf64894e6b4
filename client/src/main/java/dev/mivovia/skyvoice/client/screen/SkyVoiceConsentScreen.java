package dev.mivovia.skyvoice.client.screen;

import dev.mivovia.skyvoice.client.SkyVoiceClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SkyVoiceConsentScreen extends Screen {
    public SkyVoiceConsentScreen(SkyVoiceClient controller, Screen parent) {
        super(Component.literal("TODO"));
    }
}
