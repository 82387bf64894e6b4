// Stand-in for Minecraft's main class and game loop: sets up Fabric Loader's mod list, the client and the mod's
// entrypoint, ticks 20 times a second and runs commands from a script or standard input between ticks.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import gg.essential.Essential;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Game {
    private static Minecraft mc;
    private static volatile long ticks;
    private static int mouseX;
    private static int mouseY;
    /** The frame drawn after each tick is never shown, so one image serves them all. */
    private static final BufferedImage TICK_FRAME = newFrameImage();

    public static void run(final Map<String, String> options) throws Exception {
        final Path gameDir = Path.of(options.get("game-dir")).toAbsolutePath().normalize();
        FabricLoader.setup(gameDir, List.of(new ModContainer(new ModMetadata(options.get("mod-id"),
                options.get("mod-name"), new Version(options.get("mod-version"))), Path.of(options.get("mod-path")))));
        final User user = new User(options.get("name"), UUID.fromString(options.get("uuid")),
                UUID.randomUUID().toString().replace("-", ""));
        mc = new Minecraft(user, new SessionService(), gameDir);
        mc.getSoundManager().init();
        mc.gui.setScreen(null);
        ((ClientModInitializer) Class.forName(options.get("entrypoint")).getConstructor().newInstance())
                .onInitializeClient();
        final BufferedReader in = options.containsKey("script")
                ? Files.newBufferedReader(Path.of(options.get("script")))
                : new BufferedReader(new InputStreamReader(System.in));
        Thread.ofPlatform().daemon().name("Commands").start(() -> commands(in));
        for (long next = System.nanoTime(); mc.isRunning(); ticks++) {
            try {
                mc.tick();
                // One frame is drawn per tick here, while Minecraft renders as many frames between
                // ticks as its frame-rate limit allows.
                frame(TICK_FRAME);
            } catch (final RuntimeException | LinkageError failure) {
                System.out.println("[Game] error: " + failure);
            }
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        mc.getSoundManager().destroy();
        System.exit(0);
    }

    private static void commands(final BufferedReader in) {
        try (in) {
            for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                }
                try {
                    command(line.split("\\s+"), line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "");
                } catch (final Exception failure) {
                    final Throwable cause = failure instanceof CompletionException ? failure.getCause() : failure;
                    System.out.println("[Game] error: " + cause);
                }
            }
        } catch (final Exception failure) {
            System.out.println("[Game] error: " + failure);
        }
        mc.stop();
    }

    /** Runs timing commands here and everything else on the game thread at the start of the next tick. */
    private static void command(final String[] a, final String rest) throws Exception {
        switch (a[0]) {
            case "tick" -> awaitTicks(Integer.parseInt(a[1]));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
            case "press" -> {
                onGame(() -> key(a[1], true));
                awaitTicks(1);
                onGame(() -> key(a[1], false));
            }
            default -> onGame(() -> gameCommand(a, rest));
        }
    }

    private static void gameCommand(final String[] a, final String rest) {
        switch (a[0]) {
            case "title" -> {
                if (mc.level != null) {
                    mc.disconnect();
                }
            }
            case "leave" -> world().disconnect();
            case "join" -> enter(new ServerData("Minecraft Server", a[1]));
            case "singleplayer" -> enter(null);
            case "essential-host" -> Essential.getInstance().getConnectionManager().getSpsManager()
                    .setLocalSession(a[1].equals("on") ? UUID.randomUUID() : null);
            case "me" -> place(world().player, a, 1);
            case "player" -> {
                final GameProfile profile = new GameProfile(UUID.fromString(a[2]), a[1]);
                final RemotePlayer player = new RemotePlayer(profile);
                place(player, a, 3);
                world().level.addPlayer(player);
                mc.getConnection().addListed(new PlayerInfo(profile));
            }
            case "player-remove" -> {
                world().level.players().removeIf(p -> p != mc.player && p.getGameProfile().name().equals(a[1]));
                mc.getConnection().getListedOnlinePlayers().stream()
                        .filter(info -> info.getProfile().name().equals(a[1])).map(info -> info.getProfile().id())
                        .toList().forEach(mc.getConnection()::removeListed);
            }
            case "listed" -> world().getConnection().addListed(
                    new PlayerInfo(new GameProfile(UUID.fromString(a[2]), a[1])));
            case "block" -> fill(a[1], a[2], a[3], a[1], a[2], a[3], a[4]);
            case "fill" -> fill(a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
            case "key" -> key(a[1], a[2].equals("down"));
            case "esc" -> {
                key("ESCAPE", true);
                key("ESCAPE", false);
            }
            case "click" -> {
                final MouseButtonEvent event = mouse(a[1], a[2]);
                screen().mouseClicked(event, false);
                screen().mouseReleased(event);
            }
            case "drag" -> {
                final Screen screen = screen();
                screen.mouseClicked(mouse(a[1], a[2]), false);
                screen.mouseDragged(mouse(a[3], a[4]), Double.parseDouble(a[3]) - Double.parseDouble(a[1]),
                        Double.parseDouble(a[4]) - Double.parseDouble(a[2]));
                screen.mouseReleased(mouse(a[3], a[4]));
            }
            case "scroll" -> {
                final MouseButtonEvent at = mouse(a[1], a[2]);
                screen().mouseScrolled(at.x(), at.y(), 0, Double.parseDouble(a[3]));
            }
            case "type" -> rest.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
            case "window" -> mc.gui.resize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "screenshot" -> screenshot(Path.of(rest).toAbsolutePath());
            case "tablist" -> world().getConnection().getListedOnlinePlayers().forEach(info -> System.out.println(
                    "[TAB] " + new PlayerTabOverlay().getNameForDisplay(info).getString()));
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    private static void onGame(final Runnable task) {
        final CompletableFuture<Void> done = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (final RuntimeException | LinkageError failure) {
                done.completeExceptionally(failure);
            }
        });
        done.join();
    }

    private static void awaitTicks(final int count) throws InterruptedException {
        final long target = ticks + count;
        while (ticks < target && mc.isRunning()) {
            Thread.sleep(5);
        }
    }

    private static Minecraft world() {
        if (mc.level == null) {
            throw new IllegalStateException("not in a world");
        }
        return mc;
    }

    private static Screen screen() {
        if (mc.gui.screen() == null) {
            throw new IllegalStateException("no screen open");
        }
        return mc.gui.screen();
    }

    private static void enter(final ServerData server) {
        final GameProfile profile = new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName());
        final ClientLevel level = new ClientLevel();
        final LocalPlayer player = new LocalPlayer(profile);
        player.setPos(0, 64, 0);
        level.addPlayer(player);
        final ClientPacketListener connection = new ClientPacketListener();
        connection.addListed(new PlayerInfo(profile));
        mc.setLevel(level, player, server, connection);
    }

    /** Position at a[i..i+2], then the optional yaw and the optional word "underwater". */
    private static void place(final Entity entity, final String[] a, final int i) {
        entity.setPos(Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
        entity.setYRot(a.length > i + 3 ? Float.parseFloat(a[i + 3]) : 0F);
        entity.setUnderWater(a.length > i + 4 && (a[i + 4].equals("underwater") || a[i + 4].equals("true")));
    }

    private static void fill(final String x1, final String y1, final String z1, final String x2, final String y2,
            final String z2, final String name) {
        final Block block = Blocks.byName(name)
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + name));
        final int ax = Integer.parseInt(x1), ay = Integer.parseInt(y1), az = Integer.parseInt(z1);
        final int bx = Integer.parseInt(x2), by = Integer.parseInt(y2), bz = Integer.parseInt(z2);
        for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++) {
            for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++) {
                for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) {
                    world().level.setBlock(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
        }
    }

    /** With a screen open a key press goes to it; otherwise to the key mappings. Releases always reach them. */
    private static void key(final String name, final boolean down) {
        final InputConstants.Key key = InputConstants.getKey(name);
        if (down && mc.gui.screen() != null) {
            mc.gui.screen().keyPressed(new KeyEvent(key.getValue(), 0, 0));
            return;
        }
        KeyMapping.set(key, down);
        if (down) {
            KeyMapping.click(key);
        }
    }

    private static MouseButtonEvent mouse(final String x, final String y) {
        final MouseButtonEvent event = new MouseButtonEvent(Double.parseDouble(x), Double.parseDouble(y), 0);
        mouseX = (int) event.x();
        mouseY = (int) event.y();
        return event;
    }

    private static BufferedImage newFrameImage() {
        return new BufferedImage(Gui.WIDTH, Gui.HEIGHT, BufferedImage.TYPE_INT_RGB);
    }

    /** Draws a frame after each tick, as the game's render loop does (screens lay out their buttons while drawing). */
    private static GuiGraphicsExtractor frame(final BufferedImage image) {
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        // With a world loaded, two flat fills stand in for the sky and ground, while Minecraft
        // renders the actual world there.
        if (mc.level != null) {
            graphics.fill(0, 0, Gui.WIDTH, Gui.HEIGHT * 3 / 5, 0xFF87AEE8);
            graphics.fill(0, Gui.HEIGHT * 3 / 5, Gui.WIDTH, Gui.HEIGHT, 0xFF5B8C3A);
        }
        mc.gui.extractRenderState(graphics, DeltaTracker.ONE, mouseX, mouseY);
        return graphics;
    }

    /**
     * Writes the current frame: a plain sky and ground when in a world, then the HUD and the screen; and
     * beside it a .txt file with the texts drawn, one per line as "x y text".
     */
    private static void screenshot(final Path file) {
        final BufferedImage image = newFrameImage();
        final GuiGraphicsExtractor graphics = frame(image);
        try {
            Files.createDirectories(file.getParent());
            // Minecraft writes only the PNG image, but this stub also writes a text file listing
            // the drawn texts next to it.
            ImageIO.write(image, "png", file.toFile());
            Files.write(file.resolveSibling(file.getFileName().toString().replaceFirst("(\\.png)?$", ".txt")),
                    graphics.texts());
        } catch (final java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
        System.out.println("[Game] screenshot " + file);
    }
}
