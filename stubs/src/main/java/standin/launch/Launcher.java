// Stand-in for Fabric Loader's launcher: reads the mod's fabric.mod.json, applies its mixins with the real
// Mixin through a transforming class loader, and starts the game stand-in (standin.game.Game) in that loader.
package standin.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    static final ClassLoader APP = Launcher.class.getClassLoader();
    static GameLoader loader;
    static IMixinTransformer transformer;

    public static void main(final String[] args) throws Exception {
        final Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        final Path mod = Path.of(options.get("mod")).toAbsolutePath().normalize();
        final Path gameDir = Path.of(options.get("game-dir")).toAbsolutePath().normalize();
        final Path modRoot = Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/");
        // Only the id, name, version, first client entrypoint and mixins of fabric.mod.json are
        // read, while Fabric Loader also reads and checks fields such as depends and environment.
        final JsonObject json = JsonParser.parseString(Files.readString(modRoot.resolve("fabric.mod.json")))
                .getAsJsonObject();
        options.put("mod-path", mod.toString());
        options.put("mod-id", json.get("id").getAsString());
        options.put("mod-name", json.has("name") ? json.get("name").getAsString() : json.get("id").getAsString());
        options.put("mod-version", json.get("version").getAsString());
        // Only the first client entrypoint is used and other entrypoint kinds such as main are
        // ignored, while Fabric Loader runs every one listed.
        options.put("entrypoint", json.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString());

        Files.createDirectories(gameDir);
        final Path alsoftConf = gameDir.resolve("alsoft.conf");
        Files.writeString(alsoftConf,
                "[general]\ndrivers = wave\n[wave]\nfile = " + gameDir.resolve("openal.wav") + "\n");
        final String env = System.getenv("ALSOFT_CONF");
        if (env == null || !Path.of(env).toAbsolutePath().normalize().equals(alsoftConf)) {
            System.err.println("[Launcher] warning: ALSOFT_CONF is not " + alsoftConf
                    + "; set it before starting Java or OpenAL will not write " + gameDir.resolve("openal.wav"));
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("standin.speaker", gameDir.resolve("speaker.wav").toString());
        if (options.containsKey("mic")) {
            System.setProperty("standin.microphone", Path.of(options.get("mic")).toAbsolutePath().toString());
        }

        System.setProperty("mixin.service", StandinMixinService.class.getName());
        loader = new GameLoader(modRoot, new CodeSource(mod.toUri().toURL(), (Certificate[]) null));
        MixinBootstrap.init();
        // Each mixins entry must be a plain string here, while Fabric Loader also accepts an
        // object that names a config and an environment.
        json.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        StandinMixinService.phaseSetter.accept(MixinEnvironment.Phase.DEFAULT);
        transformer = ((StandinMixinService) MixinService.getService()).createTransformer();

        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("standin.game.Game", true, loader).getMethod("run", Map.class).invoke(null, options);
    }

    /** The class file or resource, from the mod first, then from the class path; null when neither has it. */
    static URL resource(final String name) {
        try {
            final Path path = loader.modRoot.resolve(name);
            return Files.isRegularFile(path) ? path.toUri().toURL() : APP.getResource(name);
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static byte[] classBytes(final String name) throws IOException {
        final URL url = resource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** Defines game and mod classes after Mixin's transformer; Mixin, ASM and the launcher come from the class path. */
    static final class GameLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        final Path modRoot;
        private final ProtectionDomain modDomain;

        GameLoader(final Path modRoot, final CodeSource modSource) {
            super("standin-game", ClassLoader.getPlatformClassLoader());
            this.modRoot = modRoot;
            this.modDomain = new ProtectionDomain(modSource, null, this, null);
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            if (name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.asm.")
                    || name.startsWith("standin.launch.")) {
                return APP.loadClass(name);
            }
            return super.loadClass(name, resolve);
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            try {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                final boolean fromMod = Files.isRegularFile(this.modRoot.resolve(name.replace('.', '/') + ".class"));
                return this.defineClass(name, bytes, 0, bytes.length, fromMod ? this.modDomain : null);
            } catch (final IOException exception) {
                throw new ClassNotFoundException(name, exception);
            }
        }

        @Override
        protected URL findResource(final String name) {
            return resource(name);
        }

        @Override
        protected java.util.Enumeration<URL> findResources(final String name) throws IOException {
            final List<URL> urls = Collections.list(APP.getResources(name));
            final URL own = resource(name);
            if (own != null && !urls.contains(own)) {
                urls.addFirst(own);
            }
            return Collections.enumeration(urls);
        }
    }
}
