// Stand-in for Minecraft's Minecraft: the client singleton with its world, GUI, user, sound and a
// queue of tasks for the game thread. The game stand-in (standin.game) drives its ticks and frames.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Path gameDirectory;
    private final User user;
    private final Services services;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerData currentServer;
    private ClientPacketListener connection;
    private volatile boolean running = true;

    public Minecraft(final User user, final MinecraftSessionService sessionService, final Path gameDirectory) {
        instance = this;
        this.user = user;
        this.services = new Services(sessionService);
        this.gameDirectory = gameDirectory;
        this.font = new Font();
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return this.user;
    }

    public Services services() {
        return this.services;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public void setScreenAndShow(final Screen screen) {
        this.gui.setScreen(screen);
    }

    /** Runs the task on the game thread at the start of the next tick. */
    public void execute(final Runnable task) {
        this.tasks.add(task);
    }

    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    /** Enters a world: a server's (with its address and tab list) or singleplayer (server null). */
    public void setLevel(final ClientLevel level, final LocalPlayer player, final ServerData server,
            final ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.currentServer = server;
        this.connection = connection;
        this.gui.setScreen(null);
    }

    /** Leaves the world and goes back to the title screen. */
    public void disconnect() {
        this.level = null;
        this.player = null;
        this.currentServer = null;
        this.connection = null;
        this.gui.setScreen(null);
    }

    /** One client tick: queued tasks, the camera, the HUD, END_CLIENT_TICK and the sound listener. */
    public void tick() {
        // Only tasks queued before this tick run now; later ones wait for the next tick, after a frame.
        for (int queued = this.tasks.size(); queued > 0; queued--) {
            this.tasks.poll().run();
        }
        if (this.player != null) {
            this.gameRenderer.mainCamera().setup(this.player);
        }
        this.gui.hud.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (this.player != null) {
            this.soundManager.updateSource(this.gameRenderer.mainCamera());
        }
    }
}
