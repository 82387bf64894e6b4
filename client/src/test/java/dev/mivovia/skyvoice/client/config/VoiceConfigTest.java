/*
 * Tests VoiceConfig.load, which reads nssvc.json, or skyvoice.json when only that exists, migrates
 * the values to version 19, clamps and cleans them, and writes the result as nssvc.json. Each test
 * writes raw JSON into the Fabric config directory, then inspects the loaded fields and the saved
 * file. Both files are deleted before each test, because load picks its source by which file
 * exists, and leftovers would change the outcome.
 */
package dev.mivovia.skyvoice.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoiceConfigTest {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path CURRENT = DIR.resolve("nssvc.json");
    private static final Path LEGACY = DIR.resolve("skyvoice.json");
    private static final List<String> PUBLIC_SHARDS = List.of(
            "wss://nssvc-1.relayhost.example:8770", "wss://nssvc-2.relayhost.example:8771",
            "wss://nssvc-3.relayhost.example:8772", "wss://nssvc-4.relayhost.example:8773",
            "wss://nssvc-5.relayhost.example:8774", "wss://nssvc-6.relayhost.example:8775");

    @BeforeEach
    void clean() throws IOException {
        Files.createDirectories(DIR);
        Files.deleteIfExists(CURRENT);
        Files.deleteIfExists(LEGACY);
    }

    /**
     * load takes no path, so the file it reads depends only on which of the two names exists when
     * it is called.
     */
    private static VoiceConfig load(final Path file, final String json) throws IOException {
        Files.writeString(file, json);
        return VoiceConfig.load();
    }

    @Test
    void loadsTheLegacyFileMigratesItAndSavesUnderTheNewName() throws IOException {
        // Version 10 with always_on checks two things at once: the mode is mapped to
        // voice_activation and the version is raised to 19.
        final String legacy = "{\"configVersion\":10,\"proximityDistance\":20,\"transmissionMode\":\"always_on\"}";
        final VoiceConfig config = load(LEGACY, legacy);

        assertEquals(20.0, config.proximityDistance);
        assertEquals("voice_activation", config.transmissionMode);
        assertEquals(19, config.configVersion);
        assertTrue(Files.readString(CURRENT).contains("\"configVersion\": 19"));
        // Migration copies rather than moves: the legacy file keeps exactly the text written.
        assertEquals(legacy, Files.readString(LEGACY));
        // Once the new file exists it wins over the legacy one.
        Files.writeString(LEGACY, "{\"proximityDistance\":30}");
        assertEquals(20.0, VoiceConfig.load().proximityDistance);
    }

    @Test
    void oldConfigPassesEveryMigrationStep() throws IOException {
        // Version 10 with a loopback relay, four portless shards and features switched off runs
        // every step up to 19. The relay becomes the public one, the shards become the six ported
        // public shards, the three features turn on, and mute and deafen are cleared.
        final VoiceConfig config = load(CURRENT, """
                {"configVersion":10,"relayUrl":"ws://127.0.0.1:8765",
                 "relayShardUrls":["wss://nssvc-1.relayhost.example","wss://nssvc-2.relayhost.example",
                   "wss://nssvc-3.relayhost.example","wss://nssvc-4.relayhost.example"],
                 "noiseSuppression":false,"showPlayerMicIcons":false,"waterMuffling":false,
                 "microphoneMuted":true,"deafened":true}""");

        assertEquals("wss://nssvc.relayhost.example", config.relayUrl);
        assertEquals(PUBLIC_SHARDS, config.relayShardUrls);
        assertTrue(config.noiseSuppression && config.showPlayerMicIcons && config.waterMuffling);
        assertFalse(config.microphoneMuted || config.deafened);
        assertEquals(19, config.configVersion);
    }

    @Test
    void shardMigrationsTouchOnlyTheDefaultAndExactVpsRelays() throws IOException {
        final String vpsShards = "[\"wss://vps-nssvc-1.relayhost.example:8770\",\"wss://vps-nssvc-2.relayhost.example:8771\","
                + "\"wss://vps-nssvc-3.relayhost.example:8772\",\"wss://vps-nssvc-4.relayhost.example:8773\","
                + "\"wss://vps-nssvc-5.relayhost.example:8774\",\"wss://vps-nssvc-6.relayhost.example:8775\"]";
        // At version 18, the VPS relay paired with exactly its six shards is moved to the public
        // relay and shards.
        VoiceConfig config = load(CURRENT, "{\"configVersion\":18,\"relayUrl\":\"wss://vps-nssvc.relayhost.example\","
                + "\"relayShardUrls\":" + vpsShards + "}");
        assertEquals("wss://nssvc.relayhost.example", config.relayUrl);
        assertEquals(PUBLIC_SHARDS, config.relayShardUrls);

        // The same relay with only one of its shards is not an exact match, so relay and list are
        // both kept.
        config = load(CURRENT, "{\"configVersion\":18,\"relayUrl\":\"wss://vps-nssvc.relayhost.example\","
                + "\"relayShardUrls\":[\"wss://vps-nssvc-1.relayhost.example:8770\"]}");
        assertEquals("wss://vps-nssvc.relayhost.example", config.relayUrl);
        assertEquals(List.of("wss://vps-nssvc-1.relayhost.example:8770"), config.relayShardUrls);

        // A null shard list on the public relay gets its shards and keeps the other settings.
        config = load(CURRENT, "{\"configVersion\":17,\"relayUrl\":\"wss://nssvc.relayhost.example\","
                + "\"relayShardUrls\":null,\"proximityDistance\":20}");
        assertEquals(PUBLIC_SHARDS, config.relayShardUrls);
        assertEquals(20.0, config.proximityDistance);

        // A non-default private relay keeps its empty shard list; only the public relay is given
        // shards.
        config = load(CURRENT, "{\"configVersion\":17,\"relayUrl\":\"ws://127.0.0.1:8766\",\"relayShardUrls\":[]}");
        assertEquals("ws://127.0.0.1:8766", config.relayUrl);
        assertEquals(List.of(), config.relayShardUrls);

        // The local default relay is moved to the public one on every load, whatever the version.
        config = load(CURRENT, "{\"configVersion\":19,\"relayUrl\":\"ws://localhost:8765\",\"relayShardUrls\":[]}");
        assertEquals("wss://nssvc.relayhost.example", config.relayUrl);
    }

    @Test
    void sanitizeClampsNormalisesAndDropsInvalidEntries() throws IOException {
        final String upper = "0A0B0C0D-0000-4000-8000-00000000000A";
        // Every value here is out of range or malformed. The assertions give the rules: proximity
        // is capped at 128, gain is floored at 0, volume is capped at 2, and the threshold is
        // raised to 0.005. The mode is lowercased, group becomes proximity and the room override
        // is emptied. Shard entries are trimmed, deduplicated and cleared of blanks and null, and
        // the negative notice version becomes 0.
        final VoiceConfig config = load(CURRENT, """
                {"proximityDistance":500,"microphoneGain":-1,"outputVolume":9,"voiceActivationThreshold":0,
                 "transmissionMode":"VOICE_ACTIVATION","mode":"group","roomOverride":"friends",
                 "relayShardUrls":[" wss://a.example","wss://a.example","",null],
                 "playerVolumes":{"%s":3.5,"0a0b0c0d00004000800000000000000b":-2,"not-a-uuid":1.0},
                 "blockedPlayers":["%s","nope"],"privacyNoticeVersion":-4}""".formatted(upper, upper));

        assertEquals(128.0, config.proximityDistance);
        assertEquals(0.0, config.microphoneGain);
        assertEquals(2.0, config.outputVolume);
        assertEquals(0.005, config.voiceActivationThreshold);
        assertEquals("voice_activation", config.transmissionMode);
        assertEquals("proximity", config.mode);
        assertEquals("", config.roomOverride);
        assertEquals(List.of("wss://a.example"), config.relayShardUrls);
        // Player volumes are clamped to 0..2, and keys that are not UUIDs are dropped. Kept keys
        // stay as written, uppercase or without dashes, unlike blocked players, which are
        // lowercased.
        assertEquals(Map.of(upper, 2.0, "0a0b0c0d00004000800000000000000b", 0.0), config.playerVolumes);
        assertEquals(Set.of(upper.toLowerCase()), config.blockedPlayers);
        assertEquals(0, config.privacyNoticeVersion);

        // save applies the same rules: an unknown mode becomes push_to_talk on the object itself,
        // not only in the file.
        config.transmissionMode = "shout";
        config.save();
        assertEquals("push_to_talk", config.transmissionMode);
    }

    @Test
    void malformedFileFallsBackToSavedDefaults() throws IOException {
        // Unparseable JSON gives a default config, with privacy not accepted, which is written
        // over the bad file.
        final VoiceConfig config = load(CURRENT, "{not json");

        assertEquals(19, config.configVersion);
        assertFalse(config.privacyAccepted);
        assertTrue(Files.readString(CURRENT).contains("\"relayUrl\": \"wss://nssvc.relayhost.example\""));
    }
}
