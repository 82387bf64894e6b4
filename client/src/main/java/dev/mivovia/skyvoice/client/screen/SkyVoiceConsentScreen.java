/*
 * Shows the voice chat privacy notice and records the player's answer. Each frame,
 * extractRenderState clears the shared hits list, builds the wrapped notice through notice and
 * add, and sizes a centered panel to fit it. It then draws a header, a clipped body and a footer
 * holding two buttons. Each button records a Hit as it is drawn, so mouseClicked can only match
 * buttons from the most recent frame. A left click on DECLINE or ACCEPT goes through answer, which
 * stores the choice on the controller and then returns to the parent screen.
 */
package dev.mivovia.skyvoice.client.screen;

import dev.mivovia.skyvoice.client.SkyVoiceClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Privacy notice drawn in immediate mode like SkyVoiceScreen: the text is wrapped and the button
 * areas rebuilt on every frame. Escape returns to the parent without answering.
 */
public final class SkyVoiceConsentScreen extends Screen {
    /**
     * A clickable rectangle recorded while drawing, together with the action mouseClicked runs
     * when a left click lands inside it.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    /** One wrapped line; marked lines start a list item and get an accent square. */
    private record Line(String text, int indent, int color, boolean mark) {
    }

    /** What the code sends to the relay, one list item each. */
    private static final String[] SENT = {
        "your player name and UUID. For the relay's session check your game asks Mojang's session"
            + " server to vouch for you, as when joining a server; your access token goes only to"
            + " Mojang.",
        "a room id and your peer id (SHA-256 hashes of the server or world you play on and of"
            + " your UUID in that room) and the voice mode.",
        "whether you are talking or deafened.",
        "every second: your position (x, y, z), your dimension and the hashed peer ids of the"
            + " players loaded around you and of the players in the tab list.",
        "your microphone audio, only while you transmit (push-to-talk held or voice activation"
            + " open)."
    };

    /**
     * Palette passed straight to ctx.fill and text; SkyVoiceUpdatePromptScreen repeats the same
     * values.
     */
    private static final int C_BG = 0xFF0E0E0E;
    private static final int C_HEADER = 0xFF111111;
    private static final int C_TILE = 0xFF141414;
    private static final int C_BORDER = 0xFF2A2A2A;
    private static final int C_HAIRLINE = 0xFF1A1A1A;
    private static final int C_ACCENT = 0xFFC06030;
    private static final int C_AMBER_BG = 0xFF241A10;
    private static final int C_TEXT = 0xFFE0E0E0;
    private static final int C_MUTED = 0xFF777777;
    private static final int C_WARM = 0xFFF0D9C0;

    /**
     * Supplies the relay host named in the notice and receives the accept or decline answer.
     */
    private final SkyVoiceClient controller;
    private final Screen parent;
    /**
     * Rebuilt on every frame by button, so it only ever holds the two footer buttons from the last
     * draw.
     */
    private final List<Hit> hits = new ArrayList<>();

    public SkyVoiceConsentScreen(SkyVoiceClient controller, Screen parent) {
        super(Component.literal("Voice chat privacy"));
        this.controller = controller;
        this.parent = parent;
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta
    ) {
        // Clearing first keeps buttons from an earlier frame, possibly drawn at an older window
        // size, from staying clickable.
        hits.clear();
        // The panel is 440 wide at most, else the window width minus 8 pixels on each side; at
        // width 300 the panel is 284 and the text 260.
        int panelW = Math.min(440, width - 16);
        int textW = panelW - 24;
        List<Line> lines = notice(textW);
        // The extra 16 is 8 pixels of padding above and below the text, so 20 lines need 28 + 16 +
        // 200 + 24 = 268 pixels before the height cap.
        int headerH = 28;
        int footerH = 24;
        // The panel grows with the wrapped text up to an 8-pixel margin; text past that is clipped.
        int panelH = Math.min(height - 16, headerH + 16 + lines.size() * 10 + footerH);
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;
        // Dims the whole game view behind the panel with a vertical gradient.
        ctx.fillGradient(0, 0, width, height, 0xAA000000, 0xCC000000);
        ctx.fill(panelX, panelY, panelX + panelW, panelY + panelH, C_BG);
        border(ctx, panelX, panelY, panelW, panelH, C_BORDER);

        ctx.fill(panelX, panelY, panelX + panelW, panelY + headerH, C_HEADER);
        ctx.fill(panelX, panelY + headerH - 1, panelX + panelW, panelY + headerH, C_BORDER);
        // Header badge: an accent square with a smaller square inset 3 pixels inside it.
        ctx.fill(panelX + 10, panelY + 8, panelX + 22, panelY + 20, C_ACCENT);
        ctx.fill(panelX + 13, panelY + 11, panelX + 19, panelY + 17, 0xFFF1B077);
        text(ctx, "VOICE CHAT PRIVACY", panelX + 30, panelY + 10, C_WARM);

        int footerY = panelY + panelH - footerH;
        // The scissor keeps body lines that overflow the capped panel from drawing over the header
        // or footer.
        ctx.enableScissor(panelX, panelY + headerH, panelX + panelW, footerY);
        int y = panelY + headerH + 8;
        for (Line line : lines) {
            if (line.mark()) {
                // The marker is a 3-pixel square inside the 10-pixel indent, left of the first
                // line of each list item.
                ctx.fill(panelX + 13, y + 3, panelX + 16, y + 6, C_ACCENT);
            }
            text(ctx, line.text(), panelX + 12 + line.indent(), y, line.color());
            y += 10;
        }
        ctx.disableScissor();

        ctx.fill(panelX, footerY, panelX + panelW, footerY + footerH, C_HEADER);
        ctx.fill(panelX, footerY, panelX + panelW, footerY + 1, C_HAIRLINE);
        // The hint gets panelW - 172 pixels, so it ends 12 pixels before DECLINE at panelW - 148;
        // once panelW is 178 or less, ellipsize blanks it.
        text(ctx, ellipsize("ESC: DECIDE LATER", panelW - 172), panelX + 12,
            footerY + (footerH - 8) / 2, C_MUTED);
        // DECLINE spans panelW - 148 to panelW - 84, and ACCEPT spans panelW - 76 to panelW - 12.
        // Both are 18 pixels tall, inset 3 from the footer edges.
        button(ctx, panelX + panelW - 148, footerY + 3, 64, footerH - 6, "DECLINE", false,
            mouseX, mouseY, () -> answer(false));
        button(ctx, panelX + panelW - 76, footerY + 3, 64, footerH - 6, "ACCEPT", true,
            mouseX, mouseY, () -> answer(true));
    }

    /**
     * Rebuilt each frame from the controller's current relay host. Blank Lines separate the
     * paragraphs, and only the indented SENT items get markers.
     */
    private List<Line> notice(int w) {
        List<Line> lines = new ArrayList<>();
        add(lines, "Voice chat talks to the voice relay at " + controller.diagnostics().relayHost()
            + " (or one of its shard servers). Nothing is sent before you accept or while voice"
            + " chat is off. While you are in a world it sends the relay:", 0, C_TEXT, w);
        lines.add(new Line("", 0, C_TEXT, false));
        for (String item : SENT) {
            add(lines, item, 10, C_TEXT, w);
        }
        lines.add(new Line("", 0, C_TEXT, false));
        add(lines, "The relay passes your voice and talk state on to the other voice users in your"
            + " room, and it sees your IP address. Accepting also lets the mod check its update"
            + " server once per session. DECLINE keeps voice chat off.", 0, C_MUTED, w);
        return lines;
    }

    /** Word-wraps value into lines no wider than w minus the indent. */
    private void add(List<Line> lines, String value, int indent, int color, int w) {
        // The indent narrows the usable width, so list items wrap 10 pixels sooner than plain
        // paragraphs.
        int limit = w - indent;
        String line = "";
        boolean first = true;
        for (String word : value.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The emptiness check keeps at least one word on every line. A single word wider than
            // the limit becomes its own line, shortened by ellipsize.
            if (!line.isEmpty() && font.width(next) > limit) {
                // Only the first line of an indented value is marked; first is cleared after it,
                // so the continuation lines get no marker.
                lines.add(new Line(ellipsize(line, limit), indent, color, first && indent > 0));
                first = false;
                line = word;
            } else {
                line = next;
            }
        }
        // Flushes the last partial line. A value that fits on one line is still marked there,
        // because first is still true.
        lines.add(new Line(ellipsize(line, limit), indent, color, first && indent > 0));
    }

    /**
     * Both buttons route here, so the controller records the answer before the screen returns to
     * its parent.
     */
    private void answer(boolean accepted) {
        if (accepted) {
            controller.acceptPrivacyNotice();
        } else {
            controller.declinePrivacyNotice();
        }
        onClose();
    }

    private void button(
        GuiGraphicsExtractor ctx, int x, int y, int w, int h, String label,
        boolean active, int mouseX, int mouseY, Runnable action
    ) {
        // Hover uses the mouse position passed into this frame, so the highlight and the recorded
        // Hit come from the same layout.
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
        // A zero or negative size draws no edges at all.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Four one-pixel strips: top, bottom, left, right.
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
        // Drops one trailing character at a time until the text plus "..." fits. If every
        // character goes, only "..." is returned.
        while (!value.isEmpty() && font.width(value + "...") > limit) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

    private static boolean contains(
        int x, int y, int w, int h, int mx, int my
    ) {
        // Half-open bounds exclude the right and bottom edges, matching the exclusive end
        // coordinates given to ctx.fill.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only button 0, the left button, is handled. Hits are scanned newest first, so a
        // later-drawn overlapping hit would win.
        if (click.button() == 0) {
            for (int i = hits.size() - 1; i >= 0; i -= 1) {
                Hit hit = hits.get(i);
                if (contains(hit.x(), hit.y(), hit.w(), hit.h(), (int) click.x(), (int) click.y())) {
                    hit.action().run();
                    return true;
                }
            }
        }
        // Clicks that miss both buttons, or use another mouse button, fall back to the default
        // Screen handling.
        return super.mouseClicked(click, doubled);
    }

    @Override
    public void onClose() {
        // Escape lands here too, leaving the notice unanswered so it returns on the next start.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the notice is open.
        return false;
    }
}
