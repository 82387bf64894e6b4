/*
 * Draws a voice-chat settings panel and turns mouse input into calls on the SkyVoiceClient
 * controller. Each frame, extractRenderState clears the hit lists, reads a fresh Diagnostics
 * snapshot and player list, and draws the header, tab strip, one tab body and footer. While
 * drawing, every button records a Hit rectangle and every slider records a SliderHit rectangle.
 * The mouse handlers then test clicks, drags and wheel events against the rectangles from the most
 * recent frame, so input always follows the layout that was last drawn. Scroll offset, filter
 * text, the selected tab and the slider being dragged persist between frames; everything else is
 * rebuilt on each pass.
 */
package dev.mivovia.skyvoice.client.screen;

import dev.mivovia.skyvoice.client.SkyVoiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

public final class SkyVoiceScreen extends Screen {
    /**
     * Tabs are drawn left to right in declaration order, and each tab's ordinal sets its
     * horizontal slot, so reordering the constants moves the tabs.
     */
    private enum Tab {
        STATUS("STATUS"),
        AUDIO("AUDIO"),
        WORLD("WORLD"),
        PLAYERS("PLAYERS");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * A clickable rectangle recorded while drawing. Its action runs when a left click lands inside
     * on the following input event.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(int mx, int my) {
            return SkyVoiceScreen.contains(x, y, w, h, mx, my);
        }
    }

    /**
     * A draggable track recorded while drawing. The setter receives a 0..1 position from a click
     * or drag, and the wheel callback receives the raw vertical scroll amount.
     */
    private record SliderHit(
        int x, int y, int w, int h, DoubleConsumer setter, DoubleConsumer wheel
    ) {
        boolean contains(int mx, int my) {
            return SkyVoiceScreen.contains(x, y, w, h, mx, my);
        }

        /**
         * Converts the mouse x into a fraction of the track width. For example, a track at x=100
         * with w=200 and the mouse at 150 gives 0.25. Positions left or right of the track clamp
         * to 0 or 1, and the max with 1 prevents division by zero on an empty track.
         */
        void apply(double mouseX) {
            setter.accept(clamp01((mouseX - x) / Math.max(1.0, w)));
        }
    }

    private static final int C_BG = 0xFF0E0E0E;
    private static final int C_HEADER = 0xFF111111;
    private static final int C_ROW = 0xFF101010;
    private static final int C_TILE = 0xFF141414;
    private static final int C_BORDER = 0xFF2A2A2A;
    private static final int C_HAIRLINE = 0xFF1A1A1A;
    private static final int C_TRACK = 0xFF090909;
    private static final int C_ACCENT = 0xFFC06030;
    private static final int C_AMBER_BG = 0xFF241A10;
    private static final int C_TEXT = 0xFFE0E0E0;
    private static final int C_MUTED = 0xFF777777;
    private static final int C_WARM = 0xFFF0D9C0;
    private static final int C_GREEN = 0xFF55CC88;
    private static final int C_RED = 0xFFE06060;

    /**
     * Supplies the Diagnostics and player snapshots that drive the layout, and receives every
     * toggle, setter and adjuster call the panel makes.
     */
    private final SkyVoiceClient controller;
    /**
     * Both lists are cleared and refilled on every frame. Items added later were drawn later, so
     * the input handlers scan them from the end to let the topmost element win.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<SliderHit> sliders = new ArrayList<>();
    /**
     * The friendly version string of the "nssvc" mod container, or "DEV" when no such container is
     * found. It is shown upper-cased in the footer.
     */
    private final String version;

    /**
     * The screen opens on STATUS. Only selectTab changes the tab, and it also resets drag and
     * filter focus.
     */
    private Tab tab = Tab.STATUS;
    /**
     * Panel geometry is computed in init and is not recomputed during drawing, so it follows the
     * size the screen had when init last ran.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Set when the panel is shorter than 330 or narrower than 410. Many heights and offsets below
     * have a tighter compact alternative.
     */
    private boolean compact;

    private EditBox playerFilter;
    /**
     * Pixel offset into the player list. The draw pass clamps it to 0..playerMaxScroll, and filter
     * edits reset it to 0.
     */
    private int playerScroll;
    private int playerMaxScroll;
    /**
     * List bounds from the last PLAYERS draw. The wheel handler uses them to decide whether
     * scrolling targets the list.
     */
    private int playerListTop;
    private int playerListBottom;
    // Vertical bounds that clickable areas are clipped to while drawing the scrolled player list.
    private int hitClipTop = Integer.MIN_VALUE;
    private int hitClipBottom = Integer.MAX_VALUE;

    /**
     * The slider captured by a left click. Later drags and the release keep feeding it even if the
     * mouse leaves the track. It is cleared on release or on a tab change.
     */
    private SliderHit activeSlider;

    public SkyVoiceScreen(SkyVoiceClient controller) {
        super(Component.literal("Not So Simple Voice Chat"));
        this.controller = controller;
        version = FabricLoader.getInstance()
            .getModContainer("nssvc")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("DEV");
    }

    @Override
    protected void init() {
        // Keeps an 8-pixel margin on each side up to a 440x360 maximum. For example, a 427x240
        // scaled window gives panelW 411, panelH 224, panelX 8 and panelY 8, and compact is true
        // because 224 < 330.
        panelW = Math.min(440, width - 16);
        panelH = Math.min(360, height - 16);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        compact = panelH < 330 || panelW < 410;

        // The filter box is created once per init with a provisional position. drawPlayers moves
        // it onto the drawn search field each frame.
        playerFilter = new EditBox(
            font,
            panelX + panelW - 132,
            panelY + (compact ? 54 : 58),
            112,
            16,
            Component.literal("Filter players")
        );
        playerFilter.setMaxLength(32);
        playerFilter.setHint(Component.literal("FILTER..."));
        playerFilter.setBordered(false);
        playerFilter.setTextColor(C_TEXT);
        playerFilter.setTextColorUneditable(C_MUTED);
        // Any change to the filter text resets the scroll, so a shorter filtered list never opens
        // partway down.
        playerFilter.setResponder(ignored -> playerScroll = 0);
        // It starts hidden because the initial tab is STATUS. Visibility is managed afterwards by
        // selectTab and drawPlayers.
        playerFilter.visible = false;
        addRenderableWidget(playerFilter);
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta
    ) {
        // Discards last frame's clickable areas and resets the clip to unbounded before anything
        // is drawn, so nothing left over from the previous frame or from a partial clip survives
        // into this one.
        hits.clear();
        sliders.clear();
        hitClipTop = Integer.MIN_VALUE;
        hitClipBottom = Integer.MAX_VALUE;

        SkyVoiceClient.Diagnostics d = controller.diagnostics();
        // Fetched once per frame so the PLAYERS badge in the tab strip and the PLAYERS body count
        // the same list.
        List<SkyVoiceClient.PlayerAudioControl> playersForTabs = controller.playerAudioControls();
        ctx.fillGradient(0, 0, width, height, 0xAA000000, 0xCC000000);

        ctx.fill(panelX, panelY, panelX + panelW, panelY + panelH, C_BG);
        border(ctx, panelX, panelY, panelW, panelH, C_BORDER);

        int headerH = compact ? 26 : 28;
        drawHeader(ctx, d, headerH, mouseX, mouseY);

        int tabY = panelY + headerH;
        int tabH = compact ? 20 : 22;
        drawTabs(ctx, playersForTabs.size(), tabY, tabH, mouseX, mouseY);

        // The body sits 12 px inside the panel, between the tab strip plus a gap and the footer
        // minus a margin. bodyB is the lowest y that body content should reach.
        int bodyX = panelX + 12;
        int bodyY = tabY + tabH + (compact ? 6 : 8);
        int bodyW = panelW - 24;
        int footerH = compact ? 22 : 24;
        int footerY = panelY + panelH - footerH;
        int bodyB = footerY - (compact ? 5 : 8);

        switch (tab) {
            case STATUS -> drawStatus(ctx, d, bodyX, bodyY, bodyW, bodyB, mouseX, mouseY);
            case AUDIO -> drawAudio(ctx, d, bodyX, bodyY, bodyW, bodyB, mouseX, mouseY);
            case WORLD -> drawWorld(ctx, d, bodyX, bodyY, bodyW, bodyB, mouseX, mouseY);
            case PLAYERS -> drawPlayers(ctx, d, playersForTabs, bodyX, bodyY, bodyW, bodyB, mouseX, mouseY);
        }

        drawFooter(ctx, d, footerY, footerH, mouseX, mouseY);
        // Called last so the framework's widgets, including the filter box, are drawn over the
        // custom panel.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawHeader(
        GuiGraphicsExtractor ctx, SkyVoiceClient.Diagnostics d,
        int headerH, int mouseX, int mouseY
    ) {
        ctx.fill(panelX, panelY, panelX + panelW, panelY + headerH, C_HEADER);
        ctx.fill(panelX, panelY + headerH - 1, panelX + panelW, panelY + headerH, C_BORDER);
        ctx.fill(panelX + 10, panelY + 8, panelX + 22, panelY + 20, C_ACCENT);
        ctx.fill(panelX + 13, panelY + 11, panelX + 19, panelY + 17, 0xFFF1B077);
        text(ctx, compact ? "NSSVC" : "NOT SO SIMPLE VOICE CHAT", panelX + 30, panelY + 10, C_WARM);

        // Connection is treated as healthy only when the state text is exactly "Connected". Any
        // other value turns the status dot red.
        boolean connected = "Connected".equals(d.connectionState());
        int closeSize = 20;
        int closeX = panelX + panelW - closeSize - 6;
        // The server line is right-aligned against the close button. Its width limit shrinks with
        // the panel and is never below 50; for example, a 440-wide non-compact panel allows 195
        // px.
        String serverText = ellipsize(
            d.serverLabel() + " \u00b7 " + d.peerCount() + " ONLINE",
            Math.max(50, panelW - (compact ? 120 : 245))
        );
        int serverW = font.width(serverText);
        // The status dot is placed 9 px left of the text so it follows the ellipsized width.
        int serverX = closeX - 8 - serverW;
        ctx.fill(serverX - 9, panelY + 12, serverX - 5, panelY + 16,
            connected ? C_GREEN : C_RED);
        text(ctx, serverText, serverX, panelY + 10, C_MUTED);
        button(ctx, closeX, panelY + 4, closeSize, closeSize, "x", false, mouseX, mouseY, this::onClose);
    }

    private void drawTabs(
        GuiGraphicsExtractor ctx, int playerCount, int y, int h,
        int mouseX, int mouseY
    ) {
        ctx.fill(panelX, y, panelX + panelW, y + h, C_ROW);
        ctx.fill(panelX, y + h - 1, panelX + panelW, y + h, C_HAIRLINE);
        int totalW = panelW - 24;
        // Each tab is at most 80 px wide. A 440 panel leaves 416 px, and 416/4 = 104, so tabs are
        // 80 px wide and start at panelX+12, +92, +172 and +252.
        int tabW = Math.min(80, totalW / Tab.values().length);
        int startX = panelX + 12;
        for (Tab t : Tab.values()) {
            boolean selected = tab == t;
            int x = startX + t.ordinal() * tabW;
            boolean hover = contains(x, y, tabW, h, mouseX, mouseY);
            if (selected || hover) {
                ctx.fill(x, y, x + tabW, y + h, selected ? 0xFF1C1611 : 0xFF171717);
            }
            if (selected) {
                ctx.fill(x, y + h - 2, x + tabW, y + h, C_ACCENT);
            }
            String label = t.label;
            int labelW = font.width(label);
            String badge = "";
            int badgeW = 0;
            if (t == Tab.PLAYERS && playerCount > 0) {
                badge = Integer.toString(playerCount);
                badgeW = 4 + font.width(badge);
            }
            // Centers the label, and the badge when there is one, as a single block. The badge
            // adds 4 px of gap plus its own width.
            int labelX = x + (tabW - labelW - badgeW) / 2;
            text(ctx, label, labelX, y + (h - 8) / 2, selected ? C_WARM : C_MUTED);
            if (!badge.isEmpty()) {
                text(ctx, badge, labelX + labelW + 4, y + (h - 8) / 2, C_ACCENT);
            }
            // Recorded after the label is drawn so the whole tab slot, not just its text, selects
            // the tab.
            addHit(x, y, tabW, h, () -> selectTab(t));
        }
    }

    private void selectTab(Tab nextTab) {
        tab = nextTab;
        // Dropping the captured slider stops a drag started on one tab from writing through to a
        // control on another.
        activeSlider = null;
        if (playerFilter != null) {
            playerFilter.visible = nextTab == Tab.PLAYERS;
            // Hiding the filter does not clear focus by itself, so focus is released here to keep
            // keystrokes from going to an invisible box.
            if (!playerFilter.visible && playerFilter.isFocused()) {
                playerFilter.setFocused(false);
                setFocused(null);
            }
        }
    }

    private void drawStatus(
        GuiGraphicsExtractor ctx, SkyVoiceClient.Diagnostics d,
        int x, int y, int w, int bottom, int mouseX, int mouseY
    ) {
        int connectionH = compact ? 36 : 40;
        ctx.fill(x, y, x + w, y + connectionH, C_TILE);
        border(ctx, x, y, w, connectionH, C_BORDER);
        int stripeColor = "Connected".equals(d.connectionState()) ? C_GREEN : C_RED;
        ctx.fill(x + 8, y + 8, x + 12, y + connectionH - 8, stripeColor);
        // When voice is disabled the connection text is replaced by "Disabled", but the stripe
        // colour still follows the raw connection state.
        text(ctx, d.enabled() ? d.connectionState() : "Disabled", x + 20, y + 8, C_TEXT);
        text(ctx, ellipsize(d.serverLabel(), Math.max(80, w - 260)), x + 20, y + 21, C_ACCENT);
        String peers = d.peerCount() + " NSSVC USERS";
        // The peer count is right-aligned so that it ends 92 px before the card's right edge,
        // which leaves room for the 74-px toggle button and its margin.
        text(ctx, peers, x + w - 92 - font.width(peers), y + (connectionH - 8) / 2, C_MUTED);
        button(ctx, x + w - 82, y + (connectionH - 19) / 2, 74, 19,
            d.enabled() ? "VOICE ON" : "VOICE OFF", d.enabled(),
            mouseX, mouseY, controller::toggleEnabled);

        int microphoneY = y + connectionH + 8;
        int microphoneH = compact ? 84 : 96;
        card(ctx, x, microphoneY, w, microphoneH, "YOUR MIC");
        int microphoneRowY = microphoneY + (compact ? 20 : 22);
        String assignedKey = controller.pushToTalkKeyLabel();
        // The key badge is sized to its label plus 12 px of padding and kept between 24 and 64 px,
        // so long key names are ellipsized.
        int keyW = Math.min(64, Math.max(24, font.width(assignedKey) + 12));
        // The key is drawn as an active button whose action does nothing, so a click on it is
        // consumed without effect.
        button(ctx, x + 8, microphoneRowY, keyW, 24,
            ellipsize(assignedKey, keyW - 6), true, mouseX, mouseY, () -> {});
        // Mode text starts 8 px past the key badge. Its ellipsis limit subtracts the 196 px taken
        // by the three right-hand buttons and keeps at least 48 px.
        int modeX = x + 16 + keyW;
        text(ctx, "voice_activation".equals(d.transmissionMode())
            ? "VOICE ACTIVATION" : "HOLD TO TALK", modeX, microphoneRowY + 3, C_TEXT);
        String detail = talkModeLabel(d.transmissionMode()) + " \u00b7 "
            + (d.noiseSuppression() ? d.noiseSuppressionMode() : "SUPPRESSION OFF")
            + (d.automaticGainControl() ? " \u00b7 AGC" : "");
        text(
            ctx,
            ellipsize(detail, Math.max(48, x + w - 196 - modeX)),
            modeX,
            microphoneRowY + 16,
            C_MUTED
        );

        // The three buttons are packed from the right edge at offsets 188, 128 and 68, each 58 or
        // 60 px wide. Each button lights up while the state it toggles is on.
        button(ctx, x + w - 188, microphoneRowY, 58, 24,
            d.microphoneMuted() ? "UNMUTE" : "MUTE", d.microphoneMuted(),
            mouseX, mouseY, controller::toggleMicrophoneMuted);
        button(ctx, x + w - 128, microphoneRowY, 58, 24,
            d.deafened() ? "UNDEAF" : "DEAFEN", d.deafened(), mouseX, mouseY,
            controller::toggleDeafen);
        button(ctx, x + w - 68, microphoneRowY, 60, 24,
            d.microphoneTest() ? "STOP" : "MIC TEST", d.microphoneTest(),
            mouseX, mouseY, controller::toggleMicrophoneTest);

        // The mic meter is pinned 30 px above the card bottom rather than below the row, so it
        // stays inside the card in both heights.
        int microphoneMeterY = microphoneY + microphoneH - 30;
        segmentedMeter(ctx, x + 8, microphoneMeterY, w - 16, "MIC", d.microphoneLevel(), C_ACCENT);

        int incomingY = microphoneY + microphoneH + 8;
        int incomingH = compact ? 56 : 64;
        card(ctx, x, incomingY, w, incomingH, "INCOMING");
        segmentedMeter(ctx, x + 8, incomingY + 21, w - 16, "OUT", d.outputLevel(), C_GREEN);
        // Offline takes priority over the speaker count. When connected, the count picks the
        // singular or plural wording; for example, 3 gives "3 PLAYERS SPEAKING".
        String incomingStatus = !"Connected".equals(d.connectionState())
            ? "VOICE OFFLINE"
            : d.activeSpeakers() == 0
                ? "READY \u00b7 NO ONE SPEAKING"
                : d.activeSpeakers() == 1 ? "1 PLAYER SPEAKING"
                    : d.activeSpeakers() + " PLAYERS SPEAKING";
        if (d.activeSpeakers() > 0) {
            // The first matching case wins: water states 1 and 2 mean surface, 3 means underwater,
            // then a propagated path, then occlusion of at least 0.08. For example, an occlusion
            // of 0.12 reads "WALL 12%".
            String acoustic = d.acousticWaterState() == 1 || d.acousticWaterState() == 2
                ? "WATER SURFACE"
                : d.acousticWaterState() == 3 ? "UNDERWATER"
                    : d.acousticPropagated() ? "DOORWAY PATH"
                        : d.acousticOcclusion() >= 0.08
                            ? "WALL " + Math.round(d.acousticOcclusion() * 100.0) + "%" : "OPEN AIR";
            incomingStatus += " \u00b7 " + acoustic;
        }
        text(ctx, ellipsize(incomingStatus, w - 16), x + 8, incomingY + incomingH - 13, C_MUTED);

        // The tip is drawn only when its baseline fits above the body bottom, so it disappears on
        // short panels.
        if (incomingY + incomingH + 14 < bottom) {
            String muteKey = controller.muteDeafenKeyLabel();
            text(
                ctx,
                ellipsize("TIP: TAP " + muteKey + " TO MUTE \u00b7 HOLD "
                    + muteKey + " TO DEAFEN", w),
                x, incomingY + incomingH + 14, C_MUTED
            );
        }
    }

    private void drawAudio(
        GuiGraphicsExtractor ctx, SkyVoiceClient.Diagnostics d,
        int x, int y, int w, int bottom, int mouseX, int mouseY
    ) {
        int h = compact ? 116 : 130;
        card(ctx, x, y, w, h, "INPUT");
        int rowH = compact ? 20 : 23;
        int rowY = y + 20;
        // The device button is highlighted whenever a specific device is chosen, that is, whenever
        // the name is not exactly "System Default".
        toggleRow(ctx, x + 8, rowY, w - 16, rowH, "MICROPHONE", d.microphoneDevice(),
            !d.microphoneDevice().equals("System Default"), mouseX, mouseY, controller::cycleMicrophone);
        transmissionRow(ctx, x + 8, rowY + rowH + 2, w - 16, rowH, d, mouseX, mouseY);

        int sliderY = rowY + rowH * 2 + 7;
        // Gain is shown on a 0..4x track. A gain of 2.0 draws at ratio 0.5 and is labelled "2.0x",
        // and each wheel notch passes a 0.1 step per unit of scroll.
        sliderRow(ctx, x + 8, sliderY, w - 16, "MIC GAIN", d.microphoneGain() / 4.0,
            -1, format(d.microphoneGain(), "x"), value -> controller.setMicrophoneGain(value * 4.0),
            direction -> controller.adjustMicrophoneGain(direction * 0.1));

        int gateSliderY = sliderY + (compact ? 19 : 22);
        // The gate slider is logarithmic between 0.5% and 50%.
        double gateRatio = logarithmicRatio(d.voiceActivationThreshold(), 0.005, 0.5);
        // Passing the live mic level as the meter makes the track show the input level in green
        // rather than the gate position, while the knob still marks the gate.
        sliderRow(ctx, x + 8, gateSliderY, w - 16, "VOICE GATE", gateRatio, d.microphoneLevel(),
            format(d.voiceActivationThreshold() * 100.0, "%"), value ->
                controller.setVoiceActivationThreshold(logarithmicValue(value, 0.005, 0.5)),
            direction -> controller.adjustVoiceActivationThreshold(direction * 0.005));
        if (!compact) {
            text(ctx, "GREEN = LIVE LEVEL \u00b7 GATE APPLIES IN VOICE ACTIVATION MODE",
                x + 8, y + h - 12, C_MUTED);
        }

        int processingY = y + h + (compact ? 6 : 8);
        int processingH = compact ? 64 : 84;
        card(ctx, x, processingY, w, processingH, "PROCESSING");
        rowY = processingY + 20;
        toggleRow(ctx, x + 8, rowY, w - 16, rowH, "NOISE SUPPRESSION",
            d.noiseSuppression() ? d.noiseSuppressionMode() : "OFF", d.noiseSuppression(),
            mouseX, mouseY, controller::toggleNoiseSuppression);
        toggleRow(ctx, x + 8, rowY + rowH + 2, w - 16, rowH, "AUTO MIC GAIN",
            d.automaticGainControl() ? "ON" : "OFF", d.automaticGainControl(),
            mouseX, mouseY, controller::toggleAutomaticGainControl);
        if (!compact) {
            text(ctx, "RNNOISE REMOVES BACKGROUND NOISE; ADAPTIVE DSP IS THE FALLBACK",
                x + 8, processingY + 72, C_MUTED);
        }

        int outputY = processingY + processingH + (compact ? 6 : 8);
        // Clamped to 34..40 (38 compact) when space allows; if less than 32 pixels remain above the
        // footer (which starts the body's bottom margin below bottom) the card is skipped rather
        // than drawn overlapping it.
        int outputH = Math.max(34, Math.min(compact ? 38 : 40, bottom - outputY));
        // The check adds the body margin back, so the card may extend into that margin. For
        // example, when non-compact with 26 px left, 26 + 8 = 34, which is at least 32, so a 34-px
        // card is drawn 8 px past bottom.
        if (bottom + (compact ? 5 : 8) - outputY < 32) {
            return;
        }
        card(ctx, x, outputY, w, outputH, "OUTPUT");
        // Volume spans 0..2 on the track, so 1.0 sits at the midpoint and reads "100%".
        sliderRow(ctx, x + 8, outputY + 15, w - 16, "VOLUME",
            d.outputVolume() / 2.0, -1, Math.round(d.outputVolume() * 100.0) + "%",
            value -> controller.setOutputVolume(value * 2.0),
            direction -> controller.adjustOutputVolume(direction * 0.1));
    }

    private void transmissionRow(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h,
        SkyVoiceClient.Diagnostics d, int mouseX, int mouseY
    ) {
        ctx.fill(x, y, x + w, y + h, C_ROW);
        ctx.fill(x, y + h - 1, x + w, y + h, C_HAIRLINE);
        text(ctx, "TRANSMISSION", x + 8, y + (h - 8) / 2, C_TEXT);
        // The two mode buttons are each 68 px wide, placed side by side against the right edge,
        // and the button for the active mode is the lit one.
        int segmentsW = 68 * 2;
        int pushX = x + w - segmentsW - 4;
        button(ctx, pushX, y + 2, 68, h - 4,
            ellipsize("HOLD " + controller.pushToTalkKeyLabel(), 62), "push_to_talk".equals(d.transmissionMode()),
            mouseX, mouseY, () -> controller.setTransmissionMode("push_to_talk"));
        button(ctx, pushX + 68, y + 2, 68, h - 4, "VOICE",
            "voice_activation".equals(d.transmissionMode()), mouseX, mouseY,
            () -> controller.setTransmissionMode("voice_activation"));
    }

    private void drawWorld(
        GuiGraphicsExtractor ctx, SkyVoiceClient.Diagnostics d,
        int x, int y, int w, int bottom, int mouseX, int mouseY
    ) {
        int rowH = compact ? 20 : 23;
        int h = compact ? 100 : 110;
        card(ctx, x, y, w, h, "SPATIAL SOUND");
        int rowY = y + 20;
        toggleRow(ctx, x + 8, rowY, w - 16, rowH, "DIRECTIONAL AUDIO",
            d.directionalAudio() ? "ON" : "OFF", d.directionalAudio(),
            mouseX, mouseY, controller::toggleDirectionalAudio);
        toggleRow(ctx, x + 8, rowY + rowH + 2, w - 16, rowH,
            "WALL OCCLUSION", d.wallMuffling() ? "THICKNESS" : "OFF",
            d.wallMuffling(), mouseX, mouseY, controller::toggleWallMuffling);
        toggleRow(ctx, x + 8, rowY + rowH * 2 + 4, w - 16, rowH,
            "WATER ACOUSTICS", d.waterMuffling() ? "ON" : "OFF",
            d.waterMuffling(), mouseX, mouseY, controller::toggleWaterMuffling);
        if (!compact) {
            text(ctx, "WALLS AND WATER FILTER VOICES; OPENINGS BLEND SMOOTHLY",
                x + 8, y + h - 12, C_MUTED);
        }

        int rangeY = y + h + 8;
        int rangeH = compact ? 70 : 78;
        // The range card shrinks to fit above the body bottom and is dropped entirely below 36 px,
        // where the slider would no longer fit.
        if (rangeY + rangeH > bottom) {
            rangeH = bottom - rangeY;
        }
        if (rangeH < 36) {
            return;
        }
        card(ctx, x, rangeY, w, rangeH, "RANGE");
        // Hearing range spans 4 to 128 blocks.
        double ratio = (d.proximityDistance() - 4.0) / 124.0;
        sliderRow(ctx, x + 8, rangeY + 18, w - 16, "HEARING RANGE", ratio, -1,
            Math.round(d.proximityDistance()) + "M",
            value -> controller.setProximityDistance(4.0 + value * 124.0),
            direction -> controller.adjustProximityDistance(direction * 4.0));
        // Tick labels and the hint line need a 61-px card and are left out when it is shorter.
        if (rangeH >= 61) {
            int markerY = rangeY + 44;
            text(ctx, "4M", x + 108, markerY, C_MUTED);
            text(ctx, "WHISPER", x + w / 2 - 54, markerY, C_MUTED);
            text(ctx, "NORMAL", x + w / 2 + 20, markerY, C_MUTED);
            text(ctx, "128M", x + w - 72, markerY, C_MUTED);
            text(ctx, "PLAYERS FADE WITH DISTANCE AND PAN AS YOU TURN",
                x + 8, rangeY + rangeH - 13, C_MUTED);
        }
    }

    private void drawPlayers(
        GuiGraphicsExtractor ctx, SkyVoiceClient.Diagnostics d,
        List<SkyVoiceClient.PlayerAudioControl> playersForTabs,
        int x, int y, int w, int bottom, int mouseX, int mouseY
    ) {
        // Search is offered once there are five or more players, and it stays visible while any
        // text is typed, so clearing a list below five doesn't hide an active filter.
        boolean searchVisible = playersForTabs.size() >= 5 || !playerFilter.getValue().isBlank();
        playerFilter.visible = searchVisible;
        if (searchVisible) {
            int searchX = x + w - 120;
            ctx.fill(searchX, y, searchX + 120, y + 16, C_TRACK);
            border(ctx, searchX, y, 120, 16, playerFilter.isFocused() ? C_ACCENT : C_BORDER);
            // Moves the real edit box onto the field just drawn. Its position therefore follows
            // the body layout each frame rather than the one set in init.
            playerFilter.setX(searchX + 4);
            playerFilter.setY(y);
        } else if (playerFilter.isFocused()) {
            playerFilter.setFocused(false);
            setFocused(null);
        }

        ctx.fill(x, y + 4, x + 3, y + 12, C_ACCENT);
        text(ctx, "PLAYER VOLUMES", x + 8, y + 4, C_ACCENT);
        // When search is visible, the rule and the icons button end 126 px before the right edge
        // to clear the 120-px search field.
        int ruleRight = searchVisible ? x + w - 126 : x + w;
        int ruleLeft = x + 14 + font.width("PLAYER VOLUMES");
        if (ruleRight > ruleLeft) {
            // Stops 88 px short of the rule's end, which leaves the 78-px icons button and its
            // gap.
            ctx.fill(ruleLeft, y + 8, ruleRight - 88, y + 9, C_HAIRLINE);
        }
        button(ctx, ruleRight - 82, y, 78, 16,
            d.showPlayerMicIcons() ? "ICONS ON" : "ICONS OFF", d.showPlayerMicIcons(),
            mouseX, mouseY, controller::togglePlayerMicIcons);

        // Matching is a case-insensitive substring test on the trimmed filter. An empty filter
        // keeps every player.
        String filter = playerFilter.getValue().strip().toLowerCase(Locale.ROOT);
        List<SkyVoiceClient.PlayerAudioControl> visiblePlayers = playersForTabs.stream()
            .filter(player -> filter.isEmpty()
                || player.name().toLowerCase(Locale.ROOT).contains(filter))
            .toList();
        playerListTop = y + 22;
        // The max keeps the list height from going negative on a very short body.
        playerListBottom = Math.max(playerListTop, bottom - 20);
        int rowH = compact ? 24 : 26;
        int contentH = visiblePlayers.size() * rowH;
        // For example, 10 rows of 26 px give 260 px of content; in a 200-px list that is a 60-px
        // maximum scroll. When the content fits, the maximum is 0 and the offset is pinned there.
        playerMaxScroll = Math.max(0, contentH - (playerListBottom - playerListTop));
        playerScroll = clamp(playerScroll, 0, playerMaxScroll);

        if (visiblePlayers.isEmpty()) {
            String empty = filter.isEmpty()
                ? "No other NSSVC users are visible in this lobby."
                : "No players match this filter.";
            text(ctx, empty, x + 8, playerListTop + 12, C_MUTED);
        } else {
            // The scissor clips row pixels to the list area. The matching hitClip bounds clip
            // clickable areas the same way, so a half-hidden row cannot be clicked outside the
            // list.
            ctx.enableScissor(x, playerListTop, x + w, playerListBottom);
            hitClipTop = playerListTop;
            hitClipBottom = playerListBottom;
            try {
                int rowY = playerListTop - playerScroll;
                for (SkyVoiceClient.PlayerAudioControl row : visiblePlayers) {
                    // Only rows that overlap the visible band are drawn. The y position still
                    // advances for every row so later rows keep their correct offsets.
                    if (rowY + rowH > playerListTop && rowY < playerListBottom) {
                        playerVolumeRow(
                            ctx,
                            row,
                            x,
                            rowY,
                            w - (playerMaxScroll > 0 ? 5 : 0),
                            rowH,
                            mouseX,
                            mouseY
                        );
                    }
                    rowY += rowH;
                }
            } finally {
                hitClipTop = Integer.MIN_VALUE;
                hitClipBottom = Integer.MAX_VALUE;
                ctx.disableScissor();
            }
        }

        if (playerMaxScroll > 0) {
            drawScrollbar(ctx, x + w - 3, playerListTop, playerListBottom - playerListTop);
        }
        text(
            ctx,
            "VOLUMES AND BLOCKS ARE SAVED PER PLAYER.",
            x + 4,
            bottom - 11,
            C_MUTED
        );
        if (playerMaxScroll > 0) {
            String count = visiblePlayers.size() + " PLAYERS";
            text(ctx, count, x + w - font.width(count), bottom - 11, C_MUTED);
        }
    }

    private void playerVolumeRow(
        GuiGraphicsExtractor ctx, SkyVoiceClient.PlayerAudioControl player,
        int x, int y, int w, int h, int mouseX, int mouseY
    ) {
        ctx.fill(x, y, x + w, y + h, C_TILE);
        ctx.fill(x, y + h - 1, x + w, y + h, C_HAIRLINE);
        drawPlayerHead(ctx, player, x + 6, y + (h - 16) / 2, 16);
        text(ctx, ellipsize(player.name(), 82), x + 28, y + (h - 8) / 2,
            player.blocked() ? C_MUTED : C_TEXT);

        // Blocked outranks deaf, which outranks talking. An idle player gets the bar icon instead
        // of text.
        String state = player.blocked() ? "BLOCKED"
            : player.deafened() ? "DEAF"
                : player.transmitting() ? "TALKING" : "";
        int stateColor = player.blocked() || player.deafened() ? C_RED : C_GREEN;
        if (!state.isEmpty()) {
            text(ctx, state, x + 112, y + (h - 8) / 2, stateColor);
        } else {
            drawVoiceBars(ctx, x + 116, y + (h - 10) / 2,
                player.transmitting() ? C_GREEN : C_BORDER);
        }

        // Blocked players get no volume slider or percentage, only the unblock button.
        if (!player.blocked()) {
            int sliderX = x + 158;
            // The slider takes the space between the name column (158 px) and the percentage and
            // button area (104 px), but never less than 50 px.
            int sliderW = Math.max(50, w - 158 - 104);
            drawTrack(ctx, sliderX, y + h / 2 - 2, sliderW, player.volume() / 2.0, -1);
            // Unlike buttons, this slider rectangle is clipped by hand to the list band. A row
            // that is fully outside it gets height 0, which contains can never match.
            sliders.add(new SliderHit(
                sliderX,
                Math.max(y, hitClipTop),
                sliderW,
                Math.max(0, Math.min(y + h, hitClipBottom) - Math.max(y, hitClipTop)),
                value -> controller.setPlayerVolume(player.uuid(), value * 2.0),
                direction -> controller.adjustPlayerVolume(player.uuid(), direction * 0.05)
            ));
            // Volumes at or below 0.001 are labelled MUTE; otherwise the value is shown as a
            // percentage of 1.0, so 1.5 reads "150%".
            String percent = player.volume() <= 0.001
                ? "MUTE"
                : Math.round(player.volume() * 100.0) + "%";
            text(ctx, percent, x + w - 98 - font.width(percent), y + (h - 8) / 2, C_WARM);
        }

        button(ctx, x + w - 58, y + 4, 52, h - 8,
            player.blocked() ? "UNBLOCK" : "BLOCK", player.blocked(),
            mouseX, mouseY, () -> controller.togglePlayerBlocked(player.uuid()));
    }

    private void drawPlayerHead(
        GuiGraphicsExtractor ctx, SkyVoiceClient.PlayerAudioControl player,
        int x, int y, int size
    ) {
        // The skin face is only available when the player is in the client's loaded level.
        // Otherwise the head falls back to a coloured tile with the name's first letter, or "?"
        // for an empty name.
        AbstractClientPlayer minecraftPlayer = null;
        Minecraft client = Minecraft.getInstance();
        if (client.level != null
            && client.level.getPlayerByUUID(player.uuid()) instanceof AbstractClientPlayer found) {
            minecraftPlayer = found;
        }
        if (minecraftPlayer != null) {
            PlayerFaceExtractor.extractRenderState(ctx, minecraftPlayer.getSkin(), x, y, size);
        } else {
            ctx.fill(x, y, x + size, y + size, placeholderColor(player.name()));
            String initial = player.name().isEmpty()
                ? "?" : player.name().substring(0, 1).toUpperCase(Locale.ROOT);
            text(ctx, initial, x + (size - font.width(initial)) / 2,
                y + (size - 8) / 2, C_TEXT);
        }
        if (player.blocked()) {
            // The translucent dark overlay and the red border mark blocked players over either
            // kind of head.
            ctx.fill(x, y, x + size, y + size, 0x99000000);
        }
        border(ctx, x, y, size, size, player.blocked() ? C_RED : C_BORDER);
    }

    private void drawFooter(
        GuiGraphicsExtractor ctx, SkyVoiceClient.Diagnostics d, int footerY,
        int footerH, int mouseX, int mouseY
    ) {
        ctx.fill(panelX, footerY, panelX + panelW, footerY + footerH, C_HEADER);
        ctx.fill(panelX, footerY, panelX + panelW, footerY + 1, C_HAIRLINE);
        // The footer text is ellipsized so that it ends before the 178 px reserved for the
        // RECONNECT and DONE buttons.
        String footer = version.toUpperCase(Locale.ROOT) + " \u00b7 " + d.updateStatus();
        text(ctx, ellipsize(footer, panelW - 178), panelX + 12, footerY + (footerH - 8) / 2,
            C_MUTED);
        button(ctx, panelX + panelW - 156, footerY + 3, 88, footerH - 6,
            "RECONNECT", true, mouseX, mouseY, controller::reconnectNow);
        button(ctx, panelX + panelW - 60, footerY + 3, 48, footerH - 6,
            "DONE", false, mouseX, mouseY, this::onClose);
    }

    private void card(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h, String title
    ) {
        ctx.fill(x, y, x + w, y + h, C_TILE);
        border(ctx, x, y, w, h, C_BORDER);
        text(ctx, title, x + 8, y + 7, C_ACCENT);
        // The hairline starts 14 px past the title's left edge plus the title width, which leaves
        // a 6-px gap after the text.
        int ruleX = x + 14 + font.width(title);
        ctx.fill(ruleX, y + 10, x + w - 8, y + 11, C_HAIRLINE);
    }

    private void toggleRow(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h,
        String label, String value, boolean active, int mouseX, int mouseY,
        Runnable action
    ) {
        ctx.fill(x, y, x + w, y + h, C_ROW);
        ctx.fill(x, y + h - 1, x + w, y + h, C_HAIRLINE);
        text(ctx, label, x + 8, y + (h - 8) / 2, C_TEXT);
        // The value button grows with its text from a 70-px minimum but leaves at least 120 px for
        // the label.
        int buttonW = Math.min(w - 120, Math.max(70, font.width(value) + 18));
        button(ctx, x + w - buttonW - 4, y + 2, buttonW, h - 4,
            ellipsize(value, buttonW - 8), active, mouseX, mouseY, action);
    }

    private void readOnlyRow(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h,
        String label, String value
    ) {
        ctx.fill(x, y, x + w, y + h, C_ROW);
        ctx.fill(x, y + h - 1, x + w, y + h, C_HAIRLINE);
        text(ctx, label, x + 8, y + (h - 8) / 2, C_TEXT);
        // Drawn like a toggle row's button but without a hit, so the value cannot be clicked. Its
        // badge width has no upper cap.
        int badgeW = Math.max(70, font.width(value) + 18);
        ctx.fill(x + w - badgeW - 4, y + 2, x + w - 4, y + h - 2, C_AMBER_BG);
        border(ctx, x + w - badgeW - 4, y + 2, badgeW, h - 4, C_ACCENT);
        text(
            ctx,
            value,
            x + w - badgeW - 4 + (badgeW - font.width(value)) / 2,
            y + (h - 8) / 2,
            C_WARM
        );
    }

    private void sliderRow(
        GuiGraphicsExtractor ctx, int x, int y, int w, String label,
        double ratio, double meter, String value, DoubleConsumer setter,
        DoubleConsumer wheel
    ) {
        int h = compact ? 19 : 20;
        text(ctx, label, x, y + (h - 8) / 2, C_MUTED);
        int valueW = 44;
        // The label column is a quarter of the row width, clamped to 70..100 px. For example, a
        // 400-wide row puts the track at x+100 with width 400 - 100 - 44 - 6 = 250.
        int trackX = x + Math.min(100, Math.max(70, w / 4));
        int trackW = Math.max(30, w - (trackX - x) - valueW - 6);
        drawTrack(ctx, trackX, y + 8, trackW, ratio, meter);
        text(ctx, value, x + w - font.width(value), y + (h - 8) / 2, C_WARM);
        // The hit box covers the full row height over the track only, so clicks on the label or
        // the value text don't move the slider.
        sliders.add(new SliderHit(trackX, y, trackW, h, setter, wheel));
    }

    // A negative meter shows the value fill; otherwise the live level is drawn instead.
    private void drawTrack(
        GuiGraphicsExtractor ctx, int x, int y, int w, double ratio, double meter
    ) {
        // Clamping here keeps out-of-range values, such as a range below 4 blocks or a gain above
        // 4x, drawing the knob at an end of the track.
        ratio = clamp01(ratio);
        ctx.fill(x, y, x + w, y + 4, C_TRACK);
        if (meter >= 0) {
            int meterW = (int) Math.round(clamp01(meter) * w);
            if (meterW > 0) {
                ctx.fill(x, y, x + meterW, y + 4, C_GREEN);
            }
        } else {
            int fillW = (int) Math.round(ratio * w);
            if (fillW > 0) {
                ctx.fill(x, y, x + fillW, y + 4, C_ACCENT);
            }
        }
        border(ctx, x, y, w, 4, C_HAIRLINE);
        // The knob travels w - 5 px so that at ratio 1 its 5-px width ends flush with the track
        // end. It extends 4 px above and below the 4-px bar.
        int knobX = x + (int) Math.round(ratio * Math.max(0, w - 5));
        ctx.fill(knobX, y - 4, knobX + 5, y + 8, C_WARM);
    }

    private void segmentedMeter(
        GuiGraphicsExtractor ctx, int x, int y, int w, String label,
        double ratio, int color
    ) {
        int labelW = 28;
        text(ctx, label, x, y + 2, C_MUTED);
        int valueW = 36;
        int trackX = x + labelW;
        // Segments are 8 px wide on a 10-px pitch. For example, w = 400 gives a 336-px track and
        // 33 segments, and a ratio of 0.5 lights round(16.5) = 17. The last segment's fill is cut
        // at the track end.
        int trackW = w - labelW - valueW;
        int stepW = 10;
        int segments = Math.max(1, trackW / stepW);
        int lit = (int) Math.round(clamp01(ratio) * segments);
        for (int i = 0; i < segments; i += 1) {
            int sx = trackX + i * stepW;
            ctx.fill(sx, y + 1, Math.min(trackX + trackW, sx + (stepW - 2)), y + 9,
                i < lit ? color : C_TRACK);
        }
        String value = Math.round(clamp01(ratio) * 100.0) + "%";
        text(ctx, value, x + w - font.width(value), y + 2, C_WARM);
    }

    private void drawVoiceBars(GuiGraphicsExtractor ctx, int x, int y, int color) {
        ctx.fill(x, y + 6, x + 2, y + 10, color);
        ctx.fill(x + 4, y + 3, x + 6, y + 10, color);
        ctx.fill(x + 8, y, x + 10, y + 10, color);
    }

    private void drawScrollbar(GuiGraphicsExtractor ctx, int x, int y, int h) {
        ctx.fill(x, y, x + 3, y + h, C_TRACK);
        // The thumb length is the visible share of the total scrollable height, with an 18-px
        // minimum. For example, h = 200 and max scroll 100 give round(40000 / 300) = 133, and a
        // scroll of 50 puts the thumb round(67 * 0.5) = 34 px down.
        int total = h + playerMaxScroll;
        int thumbH = Math.max(18,
            (int) Math.round((double) h * h / total));
        int travel = h - thumbH;
        int thumbY = y + (playerMaxScroll == 0 ? 0
            : (int) Math.round((double) travel * playerScroll / playerMaxScroll));
        ctx.fill(x, thumbY, x + 3, thumbY + thumbH, C_ACCENT);
    }

    private void button(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h, String label,
        boolean active, int mouseX, int mouseY, Runnable action
    ) {
        boolean hover = contains(x, y, w, h, mouseX, mouseY);
        // Active buttons use the amber fill and accent border, and hover lightens whichever fill
        // applies.
        int fill = active ? C_AMBER_BG : C_TILE;
        if (hover) {
            fill = active ? 0xFF322315 : 0xFF202020;
        }
        ctx.fill(x, y, x + w, y + h, fill);
        border(ctx, x, y, w, h, active ? C_ACCENT : C_BORDER);
        String shown = ellipsize(label, w - 4);
        text(ctx, shown, x + (w - font.width(shown)) / 2, y + (h - 8) / 2,
            active ? C_WARM : C_TEXT);
        // The hit is recorded through addHit so it is clipped by any active list bounds.
        addHit(x, y, w, h, action);
    }

    private void addHit(int x, int y, int w, int h, Runnable action) {
        // Trims the rectangle to the current vertical clip. A button that is fully outside the
        // clip is not recorded, so it cannot be clicked.
        int top = Math.max(y, hitClipTop);
        int bottom = Math.min(y + h, hitClipBottom);
        if (w > 0 && bottom > top) {
            hits.add(new Hit(x, top, w, bottom - top, action));
        }
    }

    private void text(
        GuiGraphicsExtractor ctx, String value, int x, int y, int color
    ) {
        ctx.text(font, Component.literal(value), x, y, color, false);
    }

    private void border(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color
    ) {
        if (w <= 0 || h <= 0) {
            return;
        }
        ctx.fill(x, y, x + w, y + 1, color);
        ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y, x + 1, y + h, color);
        ctx.fill(x + w - 1, y, x + w, y + h, color);
    }

    private String ellipsize(String value, int limit) {
        // Limits of 6 px or less yield an empty string, as does a null value.
        if (value == null || limit <= 6) {
            return "";
        }
        if (font.width(value) <= limit) {
            return value;
        }
        // Characters are removed from the end until the text plus "..." fits. If nothing fits, the
        // result is "..." alone.
        while (!value.isEmpty() && font.width(value + "...") > limit) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    private static int placeholderColor(String name) {
        // The same name always gives the same tile colour, regardless of letter case. Three
        // byte-shifted slices of the hash set each channel to 70..149, which avoids very dark or
        // very bright tiles.
        int hash = name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
        int red = 70 + Math.floorMod(hash, 80);
        int green = 70 + Math.floorMod(hash >>> 8, 80);
        int blue = 70 + Math.floorMod(hash >>> 16, 80);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static String format(double value, String suffix) {
        // Locale.ROOT forces a dot as the decimal separator, so 2.0 renders "2.0x" whatever the
        // system locale is.
        return String.format(Locale.ROOT, "%.1f%s", value, suffix);
    }

    private static String talkModeLabel(String mode) {
        return "voice_activation".equals(mode) ? "VOICE" : "PUSH-TO-TALK";
    }

    private static double logarithmicRatio(double value, double minimum, double maximum) {
        // Returns 0 at the minimum and 1 at the maximum on a log scale. The result is not clamped;
        // drawTrack clamps it when drawing.
        return Math.log(value / minimum) / Math.log(maximum / minimum);
    }

    private static double logarithmicValue(double ratio, double minimum, double maximum) {
        return minimum * Math.pow(maximum / minimum, clamp01(ratio));
    }

    private static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean contains(
        int x, int y, int w, int h, int mx, int my
    ) {
        // Ranges are half-open, so the right and bottom edges belong to the next rectangle and
        // adjacent tabs never share a pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only the left button drives the panel. Other buttons go straight to the default
        // handling.
        if (click.button() != 0) {
            return super.mouseClicked(click, doubled);
        }
        int mx = (int) click.x();
        int my = (int) click.y();
        // Sliders are tested before buttons so that a click on a track always starts a drag.
        // Applying the position immediately makes a plain click jump the knob.
        for (int i = sliders.size() - 1; i >= 0; i -= 1) {
            SliderHit slider = sliders.get(i);
            if (slider.contains(mx, my)) {
                activeSlider = slider;
                slider.apply(mx);
                setDragging(true);
                return true;
            }
        }
        // Scanning from the end gives priority to the hit drawn last when rectangles overlap.
        for (int i = hits.size() - 1; i >= 0; i -= 1) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my)) {
                hit.action().run();
                return true;
            }
        }
        // Unclaimed clicks still reach the framework, which is how the filter edit box receives
        // focus.
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(
        MouseButtonEvent click, double deltaX, double deltaY
    ) {
        if (activeSlider != null && click.button() == 0) {
            activeSlider.apply(click.x());
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (activeSlider != null && click.button() == 0) {
            // Applying once more at release commits the exact final position before the drag ends.
            activeSlider.apply(click.x());
            activeSlider = null;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(
        double mx, double my, double horizontal, double vertical
    ) {
        // A wheel event over a slider adjusts that slider even on the players tab, taking
        // precedence over list scrolling.
        for (int i = sliders.size() - 1; i >= 0; i -= 1) {
            SliderHit slider = sliders.get(i);
            if (slider.contains((int) mx, (int) my)) {
                slider.wheel().accept(vertical);
                return true;
            }
        }
        // The scroll region spans the body width and the list band recorded by the last draw.
        // Scrolling up by one unit reduces the offset by 52 px (48 px when compact), clamped to
        // the valid range.
        if (tab == Tab.PLAYERS && mx >= panelX + 12 && mx < panelX + panelW - 12
            && my >= playerListTop && my < playerListBottom) {
            playerScroll = clamp(
                playerScroll - (int) Math.round(vertical * (compact ? 48 : 52)),
                0,
                playerMaxScroll
            );
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public void onClose() {
        // Stopping the mic test first keeps a running test from continuing after the panel is
        // gone.
        controller.stopMicrophoneTest();
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
