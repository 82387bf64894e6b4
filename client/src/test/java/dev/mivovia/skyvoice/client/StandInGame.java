package dev.mivovia.skyvoice.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Runs the game stand-in with this mod (target/classes) in a JVM of its own, as a player would, and
 * talks to it through the stand-in's commands and output lines.
 */
final class StandInGame implements AutoCloseable {
    /**
     * Thirty seconds per wait. A failure names the game's log.
     */
    private static final long TIMEOUT_NANOS = 30_000_000_000L;

    final Path dir;
    private final Process process;
    private final Writer commands;
    /**
     * The reader thread appends while the test thread reads by index.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();
    /**
     * Index just past the last awaited line. Later awaits never match that line, or anything
     * before it, again.
     */
    private int cursor;
    private int screenshots;

    private StandInGame(final Path dir, final List<String> command) throws IOException {
        this.dir = dir;
        // stderr joins stdout, so error lines reach game.log and one reader drains both.
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Points OpenAL Soft at alsoft.conf in this game's own directory.
        builder.environment().put("ALSOFT_CONF", dir.resolve("alsoft.conf").toString());
        this.process = builder.start();
        this.commands = this.process.outputWriter(StandardCharsets.UTF_8);
        final Writer log = Files.newBufferedWriter(dir.resolve("game.log"));
        // Daemon thread, so a game that never exits cannot hold the test JVM open.
        Thread.ofPlatform().daemon().start(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
                 log) {
                for (String line; (line = reader.readLine()) != null; ) {
                    this.output.add(line);
                    log.write(line + "\n");
                    // Flushed on every line, so the log named in a failure is up to date.
                    log.flush();
                }
            } catch (final IOException ignored) {
                // The game has exited.
            }
        });
    }

    /** Starts a player's game in target/games/<name> with the given config/nssvc.json (null for none). */
    static StandInGame start(final String name, final UUID uuid, final String config, final Path microphone,
            final boolean rnnoise) throws IOException {
        final Path dir = Path.of("target", "games", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes files before their directories. Each start begins from an
                // empty game directory.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(dir.resolve("config"));
        if (config != null) {
            Files.writeString(dir.resolve("config/nssvc.json"), config);
        }
        final List<String> command = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElse("java"), "--enable-native-access=ALL-UNNAMED"));
        if (rnnoise) {
            command.add("-Djava.library.path=" + Path.of("../stubs/target/native").toAbsolutePath());
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.launch.Launcher",
                "--mod", Path.of("target/classes").toAbsolutePath().toString(), "--game-dir", dir.toString(),
                "--name", name, "--uuid", uuid.toString()));
        if (microphone != null) {
            command.addAll(List.of("--mic", microphone.toString()));
        }
        return new StandInGame(dir, command);
    }

    /** A config on the local relay with the privacy notice already accepted, plus extra JSON fields. */
    static String accepted(final int relayPort, final String extra) {
        // A non-empty extra must start with a comma to become a further JSON field.
        return "{\"relayUrl\":\"ws://127.0.0.1:" + relayPort + "\",\"relayShardUrls\":[],\"privacyAccepted\":true,"
                + "\"privacyNoticeVersion\":2,\"enabled\":true" + extra + "}";
    }

    /** Thirty seconds of voiced syllables: 200 ms of a 180 Hz tone with harmonics, 100 ms of silence. */
    static synchronized Path voice() throws IOException {
        final Path wav = Path.of("target", "voice.wav").toAbsolutePath();
        if (Files.exists(wav)) {
            return wav;
        }
        // 48 kHz mono 16-bit: byte rate 96,000, block align 2. 30 s is 1,440,000 samples,
        // 2,880,000 data bytes after the 44-byte header.
        final int samples = 48_000 * 30;
        final ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48_000).putInt(96_000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int index = 0; index < samples; index++) {
            final double time = index / 48_000.0;
            double value = 0;
            // The loop runs only in the first 0.2 s of each 0.3 s cycle. The rest stays 0, which
            // makes the gaps.
            for (int harmonic = 1; harmonic <= 4 && time % 0.3 < 0.2; harmonic++) {
                value += Math.sin(2 * Math.PI * 180 * harmonic * time) / harmonic;
            }
            // The harmonic sum is at most 1 + 1/2 + 1/3 + 1/4 ≈ 2.08, so the peak stays below
            // about 10,400 and never overflows a short.
            data.putShort((short) (value * 5_000));
        }
        Files.write(wav, data.array());
        return wav;
    }

    void run(final String... lines) throws IOException {
        for (final String line : lines) {
            this.commands.write(line + "\n");
        }
        this.commands.flush();
    }

    /** Waits for the next output line (after the last one awaited) that the test accepts, and returns it. */
    String await(final Predicate<String> wanted, final String what) throws InterruptedException {
        final long deadline = System.nanoTime() + TIMEOUT_NANOS;
        while (System.nanoTime() < deadline) {
            for (int index = this.cursor; index < this.output.size(); index++) {
                if (wanted.test(this.output.get(index))) {
                    this.cursor = index + 1;
                    return this.output.get(index);
                }
            }
            Thread.sleep(20);
        }
        return fail("no output line " + what + " in " + this.dir.resolve("game.log"));
    }

    String await(final String prefix) throws InterruptedException {
        return this.await(line -> line.startsWith(prefix), "starting with " + prefix);
    }

    /** Takes a screenshot and returns the texts on it, each as "x y text". */
    List<String> screenTexts() throws IOException, InterruptedException {
        // Numbered files, so each call reads the .txt written with its own screenshot.
        final Path png = this.dir.resolve("shot-" + ++this.screenshots + ".png");
        this.run("screenshot " + png);
        this.await("[Game] screenshot " + png);
        return Files.readAllLines(this.dir.resolve("shot-" + this.screenshots + ".txt"));
    }

    /** Takes screenshots until one shows the text, and returns its "x y text" line. */
    String awaitScreenText(final String text) throws IOException, InterruptedException {
        final long deadline = System.nanoTime() + TIMEOUT_NANOS;
        while (System.nanoTime() < deadline) {
            for (final String line : this.screenTexts()) {
                // A limit of 3 keeps spaces inside the text. The match is on the whole text.
                if (line.split(" ", 3)[2].equals(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return fail("no text " + text + " on screen in " + this.dir);
    }

    /** Clicks just inside the start of the text as drawn on the current screen (a button's label). */
    void click(final String text) throws IOException, InterruptedException {
        final String[] at = this.awaitScreenText(text).split(" ", 3);
        // x + 2 and y + 4 land just inside the label's top-left corner.
        this.run("click " + (Integer.parseInt(at[0]) + 2) + " " + (Integer.parseInt(at[1]) + 4));
    }

    /** Lists the tab list until the line for a player is exactly one of the expected ones. */
    void awaitTabEntry(final String... expected) throws IOException, InterruptedException {
        // The player is the first word of the first expected entry.
        final String player = expected[0].split(" ")[0];
        final List<String> wanted = Stream.of(expected).map(entry -> "[TAB] " + entry).toList();
        final long deadline = System.nanoTime() + TIMEOUT_NANOS;
        String seen = null;
        while (System.nanoTime() < deadline) {
            this.run("tablist");
            // Matches "[TAB] Alex" or "[TAB] Alex …" but not a longer name such as "[TAB] Alexa".
            seen = this.await(line -> line.equals("[TAB] " + player) || line.startsWith("[TAB] " + player + " "),
                    "for " + player + " in the tab list");
            if (wanted.contains(seen)) {
                return;
            }
            Thread.sleep(200);
        }
        fail("tab list shows " + seen + ", expected one of " + wanted);
    }

    JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(this.dir.resolve("config/nssvc.json"))).getAsJsonObject();
    }

    /** Waits until the saved config satisfies the check. */
    void awaitConfig(final Predicate<JsonObject> check, final String what) throws IOException, InterruptedException {
        final long deadline = System.nanoTime() + TIMEOUT_NANOS;
        while (System.nanoTime() < deadline) {
            try {
                if (check.test(this.config())) {
                    return;
                }
            } catch (final RuntimeException partlyWritten) {
                // The game is writing the file right now.
            }
            Thread.sleep(50);
        }
        fail("config never had " + what + ": " + this.config());
    }

    /** The bytes written so far to an output WAV of this game (openal.wav or speaker.wav). */
    long size(final String wav) {
        try {
            return Files.size(this.dir.resolve(wav));
        } catch (final IOException missing) {
            // A file not yet created counts as 0 bytes.
            return 0;
        }
    }

    /**
     * The RMS level (full scale 1) of what the output WAV received after byte {@code from}: OpenAL's
     * file holds 32-bit float samples, the speaker's 16-bit integers.
     */
    double loudness(final String wav, final long from) {
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(this.dir.resolve(wav));
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        final ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 34 of a WAV header holds bits per sample.
        final boolean floats = data.getShort(34) == 32;
        final int step = floats ? 4 : 2;
        double energy = 0;
        int count = 0;
        // Never starts before byte 80, so header bytes are not read as samples. & -step rounds
        // down to a sample boundary: 1003 with step 4 gives 1000.
        for (int offset = (int) Math.max(from, 80) & -step; offset + step <= bytes.length; offset += step, count++) {
            final double sample = floats ? data.getFloat(offset) : data.getShort(offset) / 32_768.0;
            energy += sample * sample;
        }
        // Nothing new written means 0, not a division by zero.
        return count == 0 ? 0 : Math.sqrt(energy / count);
    }

    @Override
    public void close() throws Exception {
        try {
            this.run("quit");
        } catch (final IOException alreadyGone) {
            // The game has exited.
        }
        // Waits 10 s for a clean quit, then kills the process.
        if (!this.process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            this.process.destroyForcibly();
        }
    }
}
