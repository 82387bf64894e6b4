package dev.mivovia.skyvoice.client.screen;

import dev.mivovia.skyvoice.client.update.AutoUpdater;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SkyVoiceUpdatePromptScreen extends Screen {
    public SkyVoiceUpdatePromptScreen(Screen parent, AutoUpdater.AvailableUpdate update) {
        super(Component.literal("TODO"));
    }
}
