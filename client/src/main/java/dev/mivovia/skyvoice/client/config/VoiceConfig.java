/*
 * Loads, migrates, checks and writes the voice client settings as pretty-printed JSON in the
 * Fabric config directory. load reads nssvc.json, or skyvoice.json when nssvc.json is absent, then
 * runs applyTestRelayDefaults and sanitize and saves the result to nssvc.json. A missing,
 * unreadable or empty file yields defaults instead, which are also saved. save calls sanitize
 * before writing, so the file on disk holds the clamped and normalised values, and each migration
 * step raises configVersion so it runs once per file.
 */
package dev.mivovia.skyvoice.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

public final class VoiceConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("nssvc.json");
    /**
     * Only ever read: save writes PATH, so once a legacy file has been loaded and saved,
     * nssvc.json takes precedence on later loads.
     */
    private static final Path LEGACY_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("skyvoice.json");
    /// Default public relay URL.
    private static final String TEST_RELAY_URL = "wss://nssvc.relayhost.example";

    /// VPS relay URL.
    private static final String VPS_RELAY_URL = "wss://vps-nssvc.relayhost.example";

    private static final String PREVIOUS_PUBLIC_RELAY_URL = "wss://nssvc.relayhost.example";

    /**
     * Rewritten to TEST_RELAY_URL on every load, not only in the version 14 step.
     */
    private static final String LEGACY_PUBLIC_RELAY_URL = "wss://voice.relayhost.example";

    /// Previous four-shard public relay set.
    private static final List<String> FOUR_WORKER_PUBLIC_RELAY_SHARDS = List.of(
            "wss://nssvc-1.relayhost.example",
            "wss://nssvc-2.relayhost.example",
            "wss://nssvc-3.relayhost.example",
            "wss://nssvc-4.relayhost.example");

    /// Current default public relay shard set.
    private static final List<String> PUBLIC_RELAY_SHARDS = List.of(
            "wss://nssvc-1.relayhost.example:8770",
            "wss://nssvc-2.relayhost.example:8771",
            "wss://nssvc-3.relayhost.example:8772",
            "wss://nssvc-4.relayhost.example:8773",
            "wss://nssvc-5.relayhost.example:8774",
            "wss://nssvc-6.relayhost.example:8775");

    /// VPS relay shard set.
    private static final List<String> VPS_RELAY_SHARDS = List.of(
            "wss://vps-nssvc-1.relayhost.example:8770",
            "wss://vps-nssvc-2.relayhost.example:8771",
            "wss://vps-nssvc-3.relayhost.example:8772",
            "wss://vps-nssvc-4.relayhost.example:8773",
            "wss://vps-nssvc-5.relayhost.example:8774",
            "wss://vps-nssvc-6.relayhost.example:8775");

    /// Previous six-shard public relay set without explicit ports.
    private static final List<String> PREVIOUS_PUBLIC_RELAY_SHARDS = List.of(
            "wss://nssvc-1.relayhost.example",
            "wss://nssvc-2.relayhost.example",
            "wss://nssvc-3.relayhost.example",
            "wss://nssvc-4.relayhost.example",
            "wss://nssvc-5.relayhost.example",
            "wss://nssvc-6.relayhost.example");

    /**
     * Gson builds the object through the no-arg constructor, so a key absent from the JSON keeps
     * its initializer value, this one included.
     */
    public int configVersion = 19;
    public String relayUrl = TEST_RELAY_URL;

    /// Per-shard relay endpoints.
    public List<String> relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
    /**
     * sanitize resets mode and roomOverride on every save, so any other stored value is lost.
     */
    public String mode = "proximity";
    public String roomOverride = "";
    /**
     * Clamped by sanitize to 4 to 128; for example, 200 is stored as 128.
     */
    public double proximityDistance = 48.0D;
    public double microphoneGain = 1.0D;
    public double outputVolume = 1.0D;
    public String microphoneDevice = "";
    public String transmissionMode = "push_to_talk";
    public boolean microphoneMuted = false;
    public boolean deafened = false;
    /**
     * Clamped to 0.005 to 0.5 by sanitize.
     */
    public double voiceActivationThreshold = 0.035D;
    public boolean directionalAudio = true;
    public boolean wallMuffling = true;
    public boolean waterMuffling = true;
    public boolean noiseSuppression = true;
    public boolean automaticGainControl = true;
    public boolean showPlayerMicIcons = true;
    public boolean enabled = false;
    public int privacyNoticeVersion = 0;
    public boolean privacyAccepted = false;
    /**
     * Keys must look like UUIDs, and values are clamped to 0 to 2, with a null volume becoming
     * 1.0.
     */
    public Map<String, Double> playerVolumes = new HashMap<>();
    public Set<String> blockedPlayers = new HashSet<>();

    public static VoiceConfig load() {
        // When only skyvoice.json exists it is read here, and the save below then writes
        // nssvc.json beside it.
        Path source = Files.isRegularFile(PATH) ? PATH : LEGACY_PATH;

        if (Files.isRegularFile(source)) {
            try (Reader reader = Files.newBufferedReader(source)) {
                VoiceConfig loaded = GSON.fromJson(reader, VoiceConfig.class);
                // Gson returns null for an empty document, which falls through to the defaults
                // below.
                if (loaded != null) {
                    loaded.applyTestRelayDefaults();
                    loaded.sanitize();
                    // Writing straight away persists the raised configVersion, so migrations do
                    // not repeat on the next start.
                    loaded.save();
                    return loaded;
                }
            } catch (Exception exception) {
                // Any read or parse failure is logged and the defaults below then overwrite
                // nssvc.json.
                System.err.println("[NSSVC] Could not read " + source + ": " + exception.getMessage());
            }
        }

        VoiceConfig config = new VoiceConfig();
        config.save();
        return config;
    }

    /**
     * I/O failures are printed to standard error and never thrown, so callers cannot tell whether
     * the write happened.
     */
    public void save() {
        sanitize();
        try {
            // Creates the config directory if it does not exist yet, so the first write can
            // succeed.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            System.err.println("[NSSVC] Could not write " + PATH + ": " + exception.getMessage());
        }
    }

    public boolean groupMode() {
        return false;
    }

    /**
     * Exact lowercase comparison is enough because sanitize only ever leaves "push_to_talk" or
     * "voice_activation".
     */
    public boolean pushToTalkMode() {
        return "push_to_talk".equals(transmissionMode);
    }

    /**
     * Runs on every save, including the save inside load, so in-memory values are normalised
     * whenever they are persisted.
     */
    private void sanitize() {
        if (relayUrl == null || relayUrl.isBlank()) {
            relayUrl = TEST_RELAY_URL;
        }
        if (relayShardUrls == null) {
            relayShardUrls = new ArrayList<>();
        }
        // Nulls and blanks are dropped before stripping, and duplicates are removed after it,
        // keeping first-seen order, with at most 32 kept; for example [" a ", "a", "", null]
        // becomes ["a"].
        relayShardUrls = relayShardUrls.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::strip)
                .distinct()
                .limit(32)
                .collect(Collectors.toCollection(ArrayList::new));
        if (roomOverride == null) roomOverride = "";
        if (microphoneDevice == null) microphoneDevice = "";

        if (playerVolumes == null) playerVolumes = new HashMap<>();
        if (blockedPlayers == null) blockedPlayers = new HashSet<>();

        // Volumes are clamped before entries with bad keys are removed; for example 3.5 becomes
        // 2.0.
        playerVolumes.replaceAll((ignored, volume) -> clamp(volume == null ? 1.0D : volume, 0.0D, 2.0D));
        // The pattern accepts 32 to 36 hex digits or hyphens, so both dashed and undashed UUIDs
        // pass; keys keep their case here, unlike blockedPlayers.
        playerVolumes.entrySet().removeIf(entry -> !entry.getKey().matches("[0-9a-fA-F-]{32,36}"));
        blockedPlayers.removeIf(uuid -> uuid == null || !uuid.matches("[0-9a-fA-F-]{32,36}"));
        // Lowercasing after filtering merges entries that differ only in case into one set
        // element.
        blockedPlayers = blockedPlayers.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toCollection(HashSet::new));
        privacyNoticeVersion = Math.max(0, privacyNoticeVersion);

        mode = "proximity";
        roomOverride = "";
        // Case-insensitive: "VOICE_ACTIVATION" becomes "voice_activation", while null or any other
        // value becomes "push_to_talk".
        transmissionMode = switch (transmissionMode == null ? "" : transmissionMode.toLowerCase()) {
            case "voice_activation" -> "voice_activation";
            default -> "push_to_talk";
        };

        proximityDistance = clamp(proximityDistance, 4.0D, 128.0D);
        microphoneGain = clamp(microphoneGain, 0.0D, 4.0D);
        outputVolume = clamp(outputVolume, 0.0D, 2.0D);
        voiceActivationThreshold = clamp(voiceActivationThreshold, 0.005D, 0.5D);
    }

    /**
     * Runs before sanitize on each load; the relay rewrites at the top apply regardless of
     * configVersion, while each later block runs only when the stored version is below its number.
     */
    private void applyTestRelayDefaults() {
        boolean untouchedLocalDefault = "ws://127.0.0.1:8765".equals(relayUrl)
                || "ws://localhost:8765".equals(relayUrl);
        boolean previousPrivateTestRelay = "ws://192.168.2.100:8765".equals(relayUrl);
        if (untouchedLocalDefault || previousPrivateTestRelay
                || LEGACY_PUBLIC_RELAY_URL.equals(relayUrl)) {
            relayUrl = TEST_RELAY_URL;
        }

        if (configVersion < 2) {
            if ("devroom-friend-test".equalsIgnoreCase(roomOverride)) {
                roomOverride = "";
            }
            configVersion = 2;
        }
        // Versions 3 to 10 only advance the version number.
        if (configVersion < 3) {
            configVersion = 3;
        }
        if (configVersion < 4) {
            configVersion = 4;
        }
        if (configVersion < 5) {
            configVersion = 5;
        }
        if (configVersion < 6) {
            configVersion = 6;
        }
        if (configVersion < 7) {
            configVersion = 7;
        }
        if (configVersion < 8) {
            configVersion = 8;
        }
        if (configVersion < 9) {
            configVersion = 9;
        }
        if (configVersion < 10) {
            configVersion = 10;
        }
        // Besides mapping "always_on", this step forces noise suppression and mic icons back on
        // for older files.
        if (configVersion < 11) {
            if ("always_on".equalsIgnoreCase(transmissionMode)) {
                transmissionMode = "voice_activation";
            }
            noiseSuppression = true;
            showPlayerMicIcons = true;
            configVersion = 11;
        }
        if (configVersion < 12) {
            waterMuffling = true;
            configVersion = 12;
        }
        if (configVersion < 13) {
            // Reset saved mute and deafen state.
            microphoneMuted = false;
            deafened = false;
            configVersion = 13;
        }
        if (configVersion < 14) {
            // Move configs still pointing at the legacy public relay.
            if (LEGACY_PUBLIC_RELAY_URL.equals(relayUrl)) {
                relayUrl = TEST_RELAY_URL;
            }
            configVersion = 14;
        }
        // Together with the next step, a version 14 file on the default relay ends with the six
        // public shards, while one on a custom relay ends with an empty list.
        if (configVersion < 15) {
            // Clear the shard list.
            relayShardUrls = new ArrayList<>();
            configVersion = 15;
        }

        if (configVersion < 16) {
            // Fill in the public shards when the public relay has none configured.
            if (TEST_RELAY_URL.equals(relayUrl) && (relayShardUrls == null || relayShardUrls.isEmpty())) {
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 16;
        }
        // The four-shard set can only still be present here when the file was already at version
        // 16, since the version 15 step clears the list.
        if (configVersion < 17) {
            // Replace the four-shard public set with the current six-shard set.
            if (TEST_RELAY_URL.equals(relayUrl)
                    && FOUR_WORKER_PUBLIC_RELAY_SHARDS.equals(relayShardUrls)) {
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 17;
        }
        // Move a missing or empty list or either earlier public shard set to the current
        // public shards; other shard lists stay unchanged.
        if (configVersion < 18) {
            // Only configs on the previous public relay, the same URL as today's default, are
            // touched. A custom relay keeps its shard list, even an empty one.
            if (PREVIOUS_PUBLIC_RELAY_URL.equals(relayUrl)
                    && (relayShardUrls == null || relayShardUrls.isEmpty()
                            || FOUR_WORKER_PUBLIC_RELAY_SHARDS.equals(relayShardUrls)
                            || PREVIOUS_PUBLIC_RELAY_SHARDS.equals(relayShardUrls))) {
                relayUrl = TEST_RELAY_URL;
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 18;
        }
        // Move the exact VPS relay and shard state back to the public relay and
        // its shards; other alternatives stay.
        if (configVersion < 19) {
            // List equality is element by element in order, so a VPS shard list that is reordered,
            // shortened or extended is left as it is.
            if (VPS_RELAY_URL.equals(relayUrl) && VPS_RELAY_SHARDS.equals(relayShardUrls)) {
                relayUrl = TEST_RELAY_URL;
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 19;
        }
    }

    /**
     * Math.min caps the value at maximum and Math.max then raises it to minimum; for example
     * clamp(-1, 0, 2) gives 0.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
