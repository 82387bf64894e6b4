// Stand-in for Fabric Loader's FabricLoader: the loaded mods and the game's directories. The game
// stand-in sets it up from the launcher's arguments; without that it uses the directory named by the
// system property fabric.gameDir (default: the working directory).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods;

    private FabricLoader(final Path gameDir, final List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = List.copyOf(mods);
    }

    public static synchronized void setup(final Path gameDir, final List<ModContainer> mods) {
        instance = new FabricLoader(gameDir.toAbsolutePath().normalize(), mods);
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            setup(Path.of(System.getProperty("fabric.gameDir", ".")), List.of());
        }
        return instance;
    }

    public Path getGameDir() {
        return this.gameDir;
    }

    public Path getConfigDir() {
        return this.gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(final String id) {
        return this.mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    public List<ModContainer> getAllMods() {
        return this.mods;
    }
}
