/*
 * Drives the update prompt through a client Minecraft. Screens are read by drawing the GUI into an
 * image and taking each text line as x, y and string, and clicks land just inside a matching
 * label. A loopback HTTP server answers the one jar path with the jar bytes and any other path
 * with a 404 and a 1 MiB body. The first install uses an unserved URL and must show the failure
 * and the choices again. The second uses the right URL and must end with the ready message and the
 * game stopped.
 */
package dev.mivovia.skyvoice.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import dev.mivovia.skyvoice.client.update.AutoUpdater;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.Test;

/**
 * The update prompt on an update that the test hands it; a real one comes only from the signed manifest
 * on the update hosts, which no test contacts. Downloads come from a local HTTP server.
 */
class SkyVoiceUpdatePromptScreenTest {
    /**
     * The session service does nothing, and target is the game directory.
     */
    private final Minecraft minecraft = new Minecraft(new User("Alex", UUID.randomUUID(), "token"),
            (profile, token, serverId) -> { }, Path.of("target"));

    private List<String> draw() {
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new BufferedImage(640, 360,
                BufferedImage.TYPE_INT_RGB));
        this.minecraft.gui.extractRenderState(graphics, DeltaTracker.ONE, 0, 0);
        // Each line is x, y and text split by spaces; the limit of 3 keeps spaces inside the text.
        return graphics.texts().stream().map(line -> line.split(" ", 3)[2]).toList();
    }

    private void click(final String label) {
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new BufferedImage(640, 360,
                BufferedImage.TYPE_INT_RGB));
        this.minecraft.gui.extractRenderState(graphics, DeltaTracker.ONE, 0, 0);
        for (final String line : graphics.texts()) {
            final String[] at = line.split(" ", 3);
            if (at[2].equals(label)) {
                // Presses button 0 two pixels right and four down from the label's text origin,
                // inside its button.
                this.minecraft.gui.screen().mouseClicked(new MouseButtonEvent(Integer.parseInt(at[0]) + 2,
                        Integer.parseInt(at[1]) + 4, 0), false);
                return;
            }
        }
        fail("no " + label + " on screen");
    }

    /** Ticks the game (which runs the tasks handed to it) until the prompt shows the text. */
    private void awaitText(final String part) throws InterruptedException {
        // Up to 200 ticks 50 ms apart, about ten seconds.
        for (int attempt = 0; attempt < 200; attempt++) {
            this.minecraft.tick();
            if (this.draw().stream().anyMatch(text -> text.contains(part))) {
                return;
            }
            Thread.sleep(50);
        }
        fail("the prompt never showed " + part + ": " + this.draw());
    }

    @Test
    void installReportsFailuresKeepsTheChoicesAndClosesTheGameOnSuccess() throws Exception {
        final byte[] jar = "new jar".getBytes();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only this exact path is served; the first update's /old/ path gets the 404.
            final boolean found = exchange.getRequestURI().getPath().equals("/nssvc-1.1.0.jar");
            // The error page is larger than the client buffers, so the download must close it.
            final byte[] body = found ? jar : new byte[1 << 20];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final Path mods = Files.createDirectories(Path.of("target", "update-test").toAbsolutePath());
            final Path current = Files.writeString(mods.resolve("nssvc-1.0.0.jar"), "old jar");
            final String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/";
            // The digest and length of the served bytes are passed as the expected hash and size,
            // so the second download passes its checks.
            final String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
            this.minecraft.gui.setScreen(null);
            final Screen title = this.minecraft.gui.screen();

            // Matching version, hash and size, but the /old/ path is not served, so the download
            // ends in the 404.
            this.minecraft.gui.setScreen(new SkyVoiceUpdatePromptScreen(title, new AutoUpdater.AvailableUpdate(
                    "1.0.0", "1.1.0", URI.create(base + "old/nssvc-1.1.0.jar"), sha256, jar.length,
                    "nssvc-1.1.0.jar", current)));
            assertTrue(this.draw().containsAll(List.of("1.0.0", "1.1.0", "INSTALL", "LATER")));
            this.click("INSTALL");
            this.awaitText("Update failed: Update download failed with HTTP 404");
            // The status shows the failure just before the result reaches the game thread.
            this.awaitText("LATER");
            // After a failure the prompt offers INSTALL again.
            assertTrue(this.draw().contains("INSTALL"));
            this.click("LATER");
            // LATER returns exactly the screen the prompt was given.
            assertSame(title, this.minecraft.gui.screen());

            this.minecraft.gui.setScreen(new SkyVoiceUpdatePromptScreen(title, new AutoUpdater.AvailableUpdate(
                    "1.0.0", "1.1.0", URI.create(base + "nssvc-1.1.0.jar"), sha256, jar.length,
                    "nssvc-1.1.0.jar", current)));
            this.click("INSTALL");
            this.awaitText("1.1.0 is ready and will install");
            // Success stops the game while the prompt stays, showing its message with no install
            // button.
            assertFalse(this.minecraft.isRunning());
            assertFalse(this.draw().contains("INSTALL"));
        } finally {
            server.stop(0);
        }
    }
}
