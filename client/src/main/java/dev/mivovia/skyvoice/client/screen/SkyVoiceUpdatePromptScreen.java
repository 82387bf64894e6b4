/*
 * Offers an available update, showing the installed and new versions and a status message chosen
 * from the screen's state. Before any action the message explains the install; while installing it
 * polls AutoUpdater.status() every frame; after the install finishes it shows the result's message
 * in green or red. INSTALL starts installInBackground, whose callback is posted to the game
 * thread, where it sets the result and stops the game on success. LATER tells AutoUpdater to
 * ignore this update and returns to the parent. Buttons are redrawn and re-registered as Hits each
 * frame, and only while neither an install is running nor one has succeeded.
 */
package dev.mivovia.skyvoice.client.screen;

import dev.mivovia.skyvoice.client.update.AutoUpdater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Offers a verified update, drawn in immediate mode like SkyVoiceScreen. While the install runs
 * the buttons are hidden and AutoUpdater's status is shown; a failure brings them back.
 */
public final class SkyVoiceUpdatePromptScreen extends Screen {
    /**
     * A clickable rectangle recorded while drawing, run by mouseClicked on a left click inside it.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    private static final int C_BG = 0xFF0E0E0E;
    private static final int C_HEADER = 0xFF111111;
    private static final int C_ROW = 0xFF101010;
    private static final int C_TILE = 0xFF141414;
    private static final int C_BORDER = 0xFF2A2A2A;
    private static final int C_HAIRLINE = 0xFF1A1A1A;
    private static final int C_ACCENT = 0xFFC06030;
    private static final int C_AMBER_BG = 0xFF241A10;
    private static final int C_TEXT = 0xFFE0E0E0;
    private static final int C_MUTED = 0xFF777777;
    private static final int C_WARM = 0xFFF0D9C0;
    private static final int C_GREEN = 0xFF55CC88;
    private static final int C_RED = 0xFFE06060;

    private final Screen parent;
    /**
     * Supplies both version strings and is handed to the installer.
     */
    private final AutoUpdater.AvailableUpdate update;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Set by install and cleared in the callback. While it is true the buttons are hidden and the
     * live status is shown.
     */
    private boolean installing;
    /**
     * Null until an install finishes, and reset to null when a new install starts.
     */
    private AutoUpdater.InstallResult result;

    public SkyVoiceUpdatePromptScreen(Screen parent, AutoUpdater.AvailableUpdate update) {
        super(Component.literal("Voice chat update"));
        this.parent = parent;
        this.update = update;
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta
    ) {
        hits.clear();
        // For example, after a failed install, installing is false and result is set, so its
        // message is shown and the next line colors it red.
        String message = installing ? AutoUpdater.status()
            : result != null ? result.message()
                : "This update is signed and verified. INSTALL downloads it and closes Minecraft"
                    + " so it can be installed.";
        int color = installing ? C_WARM : result == null ? C_MUTED
            : result.success() ? C_GREEN : C_RED;
        // The panel is 320 wide at most, else the window width minus 8 pixels on each side.
        int panelW = Math.min(320, width - 16);
        List<String> lines = wrap(message, panelW - 24);
        // The 72 is 8 pixels of top padding, 56 for the version rows and the gap after them, and 8
        // pixels of bottom padding.
        int headerH = 28;
        int footerH = 24;
        // Room for at least two message lines keeps the panel from jumping between states.
        int panelH = Math.min(height - 16, headerH + 72 + Math.max(2, lines.size()) * 10 + footerH);
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;
        ctx.fillGradient(0, 0, width, height, 0xAA000000, 0xCC000000);
        ctx.fill(panelX, panelY, panelX + panelW, panelY + panelH, C_BG);
        border(ctx, panelX, panelY, panelW, panelH, C_BORDER);

        ctx.fill(panelX, panelY, panelX + panelW, panelY + headerH, C_HEADER);
        ctx.fill(panelX, panelY + headerH - 1, panelX + panelW, panelY + headerH, C_BORDER);
        ctx.fill(panelX + 10, panelY + 8, panelX + 22, panelY + 20, C_ACCENT);
        ctx.fill(panelX + 13, panelY + 11, panelX + 19, panelY + 17, 0xFFF1B077);
        text(ctx, "VOICE CHAT UPDATE", panelX + 30, panelY + 10, C_WARM);

        int x = panelX + 12;
        int w = panelW - 24;
        int y = panelY + headerH + 8;
        versionRow(ctx, x, y, w, "INSTALLED", update.currentVersion(), C_TEXT);
        versionRow(ctx, x, y + 24, w, "NEW VERSION", update.version(), C_WARM);
        // The rows start at offsets 0 and 24 and are 20 tall, so the message starts 12 pixels
        // below the second row.
        y += 56;
        for (String line : lines) {
            text(ctx, line, x, y, color);
            y += 10;
        }

        int footerY = panelY + panelH - footerH;
        ctx.fill(panelX, footerY, panelX + panelW, footerY + footerH, C_HEADER);
        ctx.fill(panelX, footerY, panelX + panelW, footerY + 1, C_HAIRLINE);
        // The buttons stay hidden while installing and after a successful install.
        if (!installing && (result == null || !result.success())) {
            // LATER spans panelW - 140 to panelW - 84, and INSTALL spans panelW - 76 to panelW -
            // 12, leaving an 8-pixel gap between them.
            button(ctx, panelX + panelW - 140, footerY + 3, 56, footerH - 6, "LATER", false,
                mouseX, mouseY, this::later);
            button(ctx, panelX + panelW - 76, footerY + 3, 64, footerH - 6, "INSTALL", true,
                mouseX, mouseY, this::install);
        }
    }

    private void versionRow(
        GuiGraphicsExtractor ctx, int x, int y, int w, String label, String value, int color
    ) {
        // Row background, with a hairline on its bottom pixel.
        ctx.fill(x, y, x + w, y + 20, C_ROW);
        ctx.fill(x, y + 19, x + w, y + 20, C_HAIRLINE);
        text(ctx, label, x + 8, y + 6, C_MUTED);
        // The value gets w - 120 pixels so it stays clear of the label, and is right-aligned 8
        // pixels from the row's edge.
        String shown = ellipsize(value, w - 120);
        text(ctx, shown, x + w - 8 - font.width(shown), y + 6, color);
    }

    private void install() {
        // The flags change before the download starts, so the next frame already hides the buttons
        // and shows the live status.
        installing = true;
        result = null;
        // The result arrives on the download thread and is handed to the game thread.
        AutoUpdater.installInBackground(update, done -> minecraft.execute(() -> {
            installing = false;
            result = done;
            // On failure, installing is false and the result is unsuccessful, so the next frame
            // brings the buttons back for a retry.
            if (done.success()) {
                // Closing the game lets the helper started by the updater replace the JAR.
                minecraft.stop();
            }
        }));
    }

    private void later() {
        // Marks this offered update as ignored before leaving; escaping through onClose alone does
        // not.
        AutoUpdater.ignoreAvailableUpdate();
        onClose();
    }

    /** Word-wraps value into lines no wider than limit. */
    private List<String> wrap(String value, int limit) {
        // Same greedy wrap as the consent screen's add, without an indent. A single word wider
        // than the limit becomes its own ellipsized line.
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : value.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(next) > limit) {
                lines.add(ellipsize(line, limit));
                line = word;
            } else {
                line = next;
            }
        }
        lines.add(ellipsize(line, limit));
        return lines;
    }

    private void button(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h, String label,
        boolean active, int mouseX, int mouseY, Runnable action
    ) {
        // Hover is taken from this frame's mouse position, so the highlight matches the recorded
        // Hit.
        boolean hover = contains(x, y, w, h, mouseX, mouseY);
        int fill = active ? C_AMBER_BG : C_TILE;
        if (hover) {
            fill = active ? 0xFF322315 : 0xFF202020;
        }
        ctx.fill(x, y, x + w, y + h, fill);
        border(ctx, x, y, w, h, active ? C_ACCENT : C_BORDER);
        String shown = ellipsize(label, w - 4);
        // Centers the label horizontally, and vertically for a line taken as 8 pixels tall.
        text(ctx, shown, x + (w - font.width(shown)) / 2, y + (h - 8) / 2,
            active ? C_WARM : C_TEXT);
        hits.add(new Hit(x, y, w, h, action));
    }

    private void text(
        GuiGraphicsExtractor ctx, String value, int x, int y, int color
    ) {
        ctx.text(font, Component.literal(value), x, y, color, false);
    }

    private void border(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color
    ) {
        // A zero or negative size draws no edges.
        if (w <= 0 || h <= 0) {
            return;
        }
        ctx.fill(x, y, x + w, y + 1, color);
        ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y, x + 1, y + h, color);
        ctx.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Same rule as SkyVoiceScreen: empty at a limit of 6 or less, else trimmed to fit "...". */
    private String ellipsize(String value, int limit) {
        if (value == null || limit <= 6) {
            return "";
        }
        if (font.width(value) <= limit) {
            return value;
        }
        // Drops one trailing character at a time until the text plus "..." fits, leaving just
        // "..." if nothing does.
        while (!value.isEmpty() && font.width(value + "...") > limit) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    private static boolean contains(
        int x, int y, int w, int h, int mx, int my
    ) {
        // Half-open bounds exclude the right and bottom edges, matching ctx.fill's exclusive end
        // coordinates.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only the left button is handled. Hits are scanned newest first, and the screen only has
        // any while the buttons are shown.
        if (click.button() == 0) {
            for (int i = hits.size() - 1; i >= 0; i -= 1) {
                Hit hit = hits.get(i);
                if (contains(hit.x(), hit.y(), hit.w(), hit.h(), (int) click.x(), (int) click.y())) {
                    hit.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public void onClose() {
        // Escape also lands here and returns without ignoring the update.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the prompt is open.
        return false;
    }
}
