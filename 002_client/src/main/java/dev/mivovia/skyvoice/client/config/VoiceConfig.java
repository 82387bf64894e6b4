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
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("nssvc.json");
    private static final Path LEGACY_PATH = FabricLoader.getInstance().getConfigDir().resolve("skyvoice.json");
    private static final String TEST_RELAY_URL = "wss://vps-relay.voicehost.example";
    private static final String PREVIOUS_PUBLIC_RELAY_URL = "wss://relay.voicehost.example";
    private static final String LEGACY_PUBLIC_RELAY_URL = "wss://voice.voicehost.example";
    private static final List<String> FOUR_WORKER_PUBLIC_RELAY_SHARDS = List.of(
            "wss://relay-1.voicehost.example",
            "wss://relay-2.voicehost.example",
            "wss://relay-3.voicehost.example",
            "wss://relay-4.voicehost.example"
    );
    private static final List<String> PUBLIC_RELAY_SHARDS = List.of(
            "wss://vps-relay-1.voicehost.example:8770",
            "wss://vps-relay-2.voicehost.example:8771",
            "wss://vps-relay-3.voicehost.example:8772",
            "wss://vps-relay-4.voicehost.example:8773",
            "wss://vps-relay-5.voicehost.example:8774",
            "wss://vps-relay-6.voicehost.example:8775"
    );
    private static final List<String> PREVIOUS_PUBLIC_RELAY_SHARDS = List.of(
            "wss://relay-1.voicehost.example",
            "wss://relay-2.voicehost.example",
            "wss://relay-3.voicehost.example",
            "wss://relay-4.voicehost.example",
            "wss://relay-5.voicehost.example",
            "wss://relay-6.voicehost.example"
    );

    public int configVersion = 18;
    public String relayUrl = TEST_RELAY_URL;
    public List<String> relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
    public String mode = "proximity";
    public String roomOverride = "";
    public double proximityDistance = 48.0;
    public double microphoneGain = 1.0;
    public double outputVolume = 1.0;
    public String microphoneDevice = "";
    public String transmissionMode = "push_to_talk";
    public boolean microphoneMuted = false;
    public boolean deafened = false;
    public double voiceActivationThreshold = 0.035;
    public boolean directionalAudio = true;
    public boolean wallMuffling = true;
    public boolean waterMuffling = true;
    public boolean noiseSuppression = true;
    public boolean automaticGainControl = true;
    public boolean showPlayerMicIcons = true;
    public boolean enabled = false;
    public int privacyNoticeVersion = 0;
    public boolean privacyAccepted = false;
    public Map<String, Double> playerVolumes = new HashMap<>();
    public Set<String> blockedPlayers = new HashSet<>();

    /**
     * Reads nssvc.json, and reads skyvoice.json only when nssvc.json is absent. The result is
     * always written back to nssvc.json, so a legacy config carries over on first load. If the
     * file is unreadable, or empty so that Gson returns null, defaults are written over
     * nssvc.json.
     */
    public static VoiceConfig load() {
        Path source = Files.isRegularFile(PATH) ? PATH : LEGACY_PATH;
        if (Files.isRegularFile(source)) {
            try (Reader reader = Files.newBufferedReader(source)) {
                // Gson builds the object with the no-arg constructor, so fields absent from the
                // JSON keep their initializer values. A file without configVersion counts as 18
                // and skips every migration.
                VoiceConfig loaded = GSON.fromJson(reader, VoiceConfig.class);
                if (loaded != null) {
                    loaded.applyTestRelayDefaults();
                    loaded.sanitize();
                    loaded.save();
                    return loaded;
                }
            } catch (Exception exception) {
                System.err.println("[NSSVC] Could not read " + source + ": " + exception.getMessage());
            }
        }
        VoiceConfig config = new VoiceConfig();
        config.save();
        return config;
    }

    public void save() {
        sanitize();
        try {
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

    public boolean pushToTalkMode() {
        return "push_to_talk".equals(transmissionMode);
    }

    /**
     * Runs on every save, so the in-memory object is normalized too, not just the file. It must
     * run after applyTestRelayDefaults, which compares raw loaded values against known old
     * defaults.
     */
    private void sanitize() {
        if (relayUrl == null || relayUrl.isBlank()) {
            relayUrl = TEST_RELAY_URL;
        }
        if (relayShardUrls == null) relayShardUrls = new ArrayList<>();
        // The blank filter runs before strip and distinct runs after it, so " a" and "a" collapse
        // into one entry. The limit keeps the first 32 entries in file order.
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
        playerVolumes.replaceAll((ignored, volume) -> clamp(volume == null ? 1.0 : volume, 0.0, 2.0));
        // Keys must be 32 to 36 hex digits or hyphens. That fits a 36-character dashed UUID or a
        // 32-character undashed one. Volumes are clamped before bad keys are dropped.
        playerVolumes.entrySet().removeIf(entry -> !entry.getKey().matches("[0-9a-fA-F-]{32,36}"));
        blockedPlayers.removeIf(uuid -> uuid == null || !uuid.matches("[0-9a-fA-F-]{32,36}"));
        // Lowercasing after filtering lets the set merge IDs that differ only in case.
        blockedPlayers = blockedPlayers.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toCollection(HashSet::new));
        privacyNoticeVersion = Math.max(0, privacyNoticeVersion);
        // These two are forced on every sanitize, so edited values for mode or room never persist.
        mode = "proximity";
        roomOverride = "";
        // Any value other than "voice_activation", ignoring case, including null, becomes
        // "push_to_talk".
        transmissionMode = switch (transmissionMode == null ? "" : transmissionMode.toLowerCase()) {
            case "voice_activation" -> "voice_activation";
            default -> "push_to_talk";
        };
        proximityDistance = clamp(proximityDistance, 4.0, 128.0);
        microphoneGain = clamp(microphoneGain, 0.0, 4.0);
        outputVolume = clamp(outputVolume, 0.0, 2.0);
        voiceActivationThreshold = clamp(voiceActivationThreshold, 0.005, 0.5);
    }

    /**
     * Steps run in ascending order and each raises configVersion. A very old file therefore passes
     * through every later step in one load.
     */
    private void applyTestRelayDefaults() {
        // These relay URLs are rewritten regardless of configVersion.
        boolean untouchedLocalDefault = "ws://127.0.0.1:8765".equals(relayUrl) || "ws://localhost:8765".equals(relayUrl);
        boolean previousPrivateTestRelay = "ws://192.168.2.100:8765".equals(relayUrl);
        if (untouchedLocalDefault || previousPrivateTestRelay || LEGACY_PUBLIC_RELAY_URL.equals(relayUrl)) {
            relayUrl = TEST_RELAY_URL;
        }
        if (configVersion < 2) {
            if ("example-friend-test".equalsIgnoreCase(roomOverride)) roomOverride = "";
            configVersion = 2;
        }
        if (configVersion < 3) configVersion = 3;
        if (configVersion < 4) configVersion = 4;
        if (configVersion < 5) configVersion = 5;
        if (configVersion < 6) configVersion = 6;
        if (configVersion < 7) configVersion = 7;
        if (configVersion < 8) configVersion = 8;
        if (configVersion < 9) configVersion = 9;
        if (configVersion < 10) configVersion = 10;
        if (configVersion < 11) {
            if ("always_on".equalsIgnoreCase(transmissionMode)) transmissionMode = "voice_activation";
            noiseSuppression = true;
            showPlayerMicIcons = true;
            configVersion = 11;
        }
        if (configVersion < 12) {
            waterMuffling = true;
            configVersion = 12;
        }
        if (configVersion < 13) {
            microphoneMuted = false;
            deafened = false;
            configVersion = 13;
        }
        if (configVersion < 14) {
            if (LEGACY_PUBLIC_RELAY_URL.equals(relayUrl)) relayUrl = TEST_RELAY_URL;
            configVersion = 14;
        }
        // Shards are cleared here and step 16 refills them only when the relay is the test URL. A
        // pre-15 file with any other relay ends up with no shards.
        if (configVersion < 15) {
            relayShardUrls = new ArrayList<>();
            configVersion = 15;
        }
        if (configVersion < 16) {
            if (TEST_RELAY_URL.equals(relayUrl)
                    && (relayShardUrls == null || relayShardUrls.isEmpty())) {
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 16;
        }
        if (configVersion < 17) {
            // Replaces the list only on an exact, order-sensitive match with the four-worker list,
            // so user-edited lists stay as they are.
            if (TEST_RELAY_URL.equals(relayUrl) && FOUR_WORKER_PUBLIC_RELAY_SHARDS.equals(relayShardUrls)) {
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 17;
        }
        if (configVersion < 18) {
            // Moves users off the previous public relay only if their shard list is still empty or
            // exactly one of the two earlier default lists.
            if (PREVIOUS_PUBLIC_RELAY_URL.equals(relayUrl)
                    && (relayShardUrls.isEmpty()
                    || FOUR_WORKER_PUBLIC_RELAY_SHARDS.equals(relayShardUrls)
                    || PREVIOUS_PUBLIC_RELAY_SHARDS.equals(relayShardUrls))) {
                relayUrl = TEST_RELAY_URL;
                relayShardUrls = new ArrayList<>(PUBLIC_RELAY_SHARDS);
            }
            configVersion = 18;
        }
    }

    /**
     * Bounds are inclusive. For example, clamp(200, 4, 128) gives 128 and clamp(1, 4, 128) gives
     * 4.
     */
    private static double clamp(double value, double minimum, double maximum) { return Math.max(minimum, Math.min(maximum, value)); }
}
