/*
 * End-to-end tests that drive the mod through StandInGame clients connected to a VoiceRelay
 * started fresh for each test on a free port. Each test sends text commands such as join, press,
 * key and click. It then waits for logged lines tagged [HUD], [Screen] or [Session], for on-screen
 * text, for tab list entries, or for config values to match. Alex can be given microphone input
 * and Steve has none; meet places both on one server within hearing and waits for presence to
 * reach the relay. Audio checks measure loudness in Steve's recorded output from a byte offset
 * taken before the action under test.
 */
package dev.mivovia.skyvoice.client;

import static dev.mivovia.skyvoice.client.StandInGame.accepted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.relay.VoiceRelay;

/** The mod's jobs as a player meets them, on the game stand-in and the relay stand-in. */
class GameJobsTest {
    /**
     * Fixed UUIDs keep each player's identity the same in every run.
     */
    private static final UUID ALEX = UUID.fromString("11111111-1111-4111-8111-111111111111");
    private static final UUID STEVE = UUID.fromString("22222222-2222-4222-8222-222222222222");

    private VoiceRelay relay;
    private int port;

    @BeforeEach
    void startRelay() throws InterruptedException {
        // Port 0 lets the system pick a free port, which getPort reads back so the configs can
        // point at it.
        this.relay = VoiceRelay.start(0);
        this.port = this.relay.getPort();
    }

    @AfterEach
    void stopRelay() throws InterruptedException {
        // Stopping after each test keeps one test's relay state out of the next.
        this.relay.stop();
    }

    /**
     * accepted builds a config for this relay with the notice already answered. extraConfig is
     * spliced into that JSON, so callers start it with a comma.
     */
    private StandInGame alex(final String extraConfig, final boolean microphone) throws Exception {
        return StandInGame.start("Alex", ALEX, accepted(this.port, extraConfig),
                microphone ? StandInGame.voice() : null, true);
    }

    private StandInGame steve(final String extraConfig) throws Exception {
        return StandInGame.start("Steve", STEVE, accepted(this.port, extraConfig), null, false);
    }

    /** Both join one server, six blocks apart and facing each other, and see each other as voice users. */
    private static void meet(final StandInGame alex, final StandInGame steve) throws Exception {
        // Positions are x y z and then a facing. Alex stands at x 0 and Steve at x 6 with opposite
        // facings, each listing the other as a nearby player.
        alex.run("join play.example.net", "me 0 64 0 -90", "player Steve " + STEVE + " 6 64 0 90");
        steve.run("join play.example.net", "me 6 64 0 90", "player Alex " + ALEX + " 0 64 0 -90");
        // Each sees the other as a voice user: idle, or already talking with voice activation.
        steve.awaitTabEntry("Alex ○", "Alex ●");
        alex.awaitTabEntry("Steve ○", "Steve ●");
        // Presence, which tells the relay who sees whom, goes out once a second.
        Thread.sleep(1_500);
    }

    @Test
    void modRegistersItsKeysTickHandlerAndHudElement() throws Exception {
        try (StandInGame alex = this.alex("", false)) {
            alex.run("join play.example.net");
            // The HUD reports the connection with the relay's address and ephemeral port.
            alex.await("[HUD] [NSSVC] Voice connected to 127.0.0.1:" + this.port);
            alex.run("press N");
            alex.await("[Screen] SkyVoiceScreen");
            alex.run("esc");
            alex.await("[Screen] none");
            // With nobody else connected, the HUD line shows a count of 0.
            alex.awaitScreenText("NSSVC  0");
        }
    }

    @Test
    void consentCanBePostponedDeclinedAndAccepted() throws Exception {
        // A config with only the relay URL and no shard servers leaves the notice unanswered, so
        // the consent screen opens at start.
        try (StandInGame alex = StandInGame.start("Alex", ALEX,
                "{\"relayUrl\":\"ws://127.0.0.1:" + this.port + "\",\"relayShardUrls\":[]}", null, false)) {
            alex.await("[Screen] SkyVoiceConsentScreen");
            // The notice names the relay host, found here by its port.
            assertTrue(alex.screenTexts().stream().anyMatch(text -> text.contains("127.0.0.1:" + this.port)));
            alex.run("esc");
            alex.await("[Screen] TitleScreen");
            // Escape leaves privacyNoticeVersion at 0, so the notice is still unanswered.
            assertEquals(0, alex.config().get("privacyNoticeVersion").getAsInt());

            alex.run("join play.example.net", "press N");
            alex.await("[Screen] SkyVoiceScreen");
            // Turning voice on while the notice is unanswered opens the consent screen instead.
            alex.click("VOICE OFF");
            alex.await("[Screen] SkyVoiceConsentScreen");
            alex.click("DECLINE");
            alex.await("[Screen] SkyVoiceScreen");
            // Declining records notice version 2 but keeps voice chat disabled and the notice
            // unaccepted.
            alex.awaitConfig(config -> config.get("privacyNoticeVersion").getAsInt() == 2
                    && !config.get("privacyAccepted").getAsBoolean() && !config.get("enabled").getAsBoolean(),
                    "a declined notice");

            alex.click("VOICE OFF");
            alex.await("[Screen] SkyVoiceConsentScreen");
            alex.click("ACCEPT");
            alex.awaitConfig(config -> config.get("privacyAccepted").getAsBoolean()
                    && config.get("enabled").getAsBoolean(), "an accepted notice");
            // Only after accepting does the client connect to the relay.
            alex.await("[HUD] [NSSVC] Voice connected");
        }
    }

    @Test
    void roomsFollowTheServerSingleplayerAndEssentialHost() throws Exception {
        try (StandInGame alex = this.alex("", false); StandInGame steve = this.steve("")) {
            meet(alex, steve);

            // In singleplayer each player has a room of their own.
            alex.run("leave", "singleplayer");
            // listed puts Alex into Steve's tab list. Because they are in separate rooms, the
            // entry stays a plain name without a mic icon.
            steve.run("leave", "singleplayer", "listed Alex " + ALEX);
            alex.await("[HUD] [NSSVC] Voice connected");
            steve.await("[HUD] [NSSVC] Voice connected");
            Thread.sleep(1_000);
            steve.awaitTabEntry("Alex");

            // Hosting an Essential shared world opens the host's room; a guest joins it by address.
            alex.run("essential-host on");
            alex.await("[HUD] [NSSVC] Voice connected");
            // The guest's address is built from the host's UUID, which leads it into the host's
            // room.
            steve.run("leave", "join " + ALEX + ".essential-sps:25565", "listed Alex " + ALEX);
            steve.awaitTabEntry("Alex ○");
        }
    }

    @Test
    void pushToTalkCarriesTheMicrophoneToTheOtherPlayersSound() throws Exception {
        try (StandInGame alex = this.alex("", true); StandInGame steve = this.steve("")) {
            meet(alex, steve);
            // quiet is the recording's size before the silent wait, so loudness covers only the
            // audio written after it.
            final long quiet = steve.size("openal.wav");
            Thread.sleep(1_500);
            assertTrue(steve.loudness("openal.wav", quiet) < 0.001, "silent without push-to-talk");

            // Each burst of talk is heard, also after the game's sound source ran dry in between
            // and after Alex reconnected, on a new link whose packet numbers go on from the last.
            for (int burst = 1; burst <= 2; burst++) {
                if (burst == 2) {
                    alex.run("press N");
                    // Opening the menu and clicking RECONNECT makes a new link, confirmed by the
                    // next session join.
                    alex.click("RECONNECT");
                    alex.run("esc");
                    alex.await("[Session] joinServer");
                    Thread.sleep(1_000);
                }
                alex.run("key V down");
                final long talking = steve.size("openal.wav");
                Thread.sleep(2_500);
                alex.run("key V up");
                final double loudness = steve.loudness("openal.wav", talking);
                // 0.02 is the loudness floor each burst must pass, well above the 0.001 silence
                // bound.
                assertTrue(loudness > 0.02, "burst " + burst + " of Alex's voice in Steve's sound: " + loudness);
                Thread.sleep(1_500);
            }
        }
    }

    @Test
    void voiceActivationTransmitsWithoutAKeyToTheSpeakerLine() throws Exception {
        try (StandInGame alex = this.alex(",\"transmissionMode\":\"voice_activation\"", true);
             StandInGame steve = this.steve(",\"directionalAudio\":false")) {
            meet(alex, steve);
            final long start = steve.size("speaker.wav");
            Thread.sleep(2_000);
            assertTrue(steve.loudness("speaker.wav", start) > 0.005,
                    "Alex's voice on Steve's speaker: " + steve.loudness("speaker.wav", start));
        }
    }

    @Test
    void tappingTheMuteKeyMutesAndHoldingItDeafens() throws Exception {
        try (StandInGame alex = this.alex("", false)) {
            alex.run("join play.example.net");
            alex.await("[HUD] [NSSVC] Voice connected");
            // A tap toggles mute, and a second tap clears it again.
            alex.run("press M");
            alex.await("[HUD] [NSSVC] Microphone muted");
            alex.awaitConfig(config -> config.get("microphoneMuted").getAsBoolean(), "microphone muted");
            alex.run("press M");
            alex.await("[HUD] [NSSVC] Microphone unmuted");

            // Holding M for 0.8 seconds deafens and leaves the microphone unmuted, as the next
            // config check requires.
            alex.run("key M down", "wait 0.8", "key M up");
            alex.await("[HUD] [NSSVC] Deafened");
            alex.awaitConfig(config -> config.get("deafened").getAsBoolean()
                    && !config.get("microphoneMuted").getAsBoolean(), "deafened, not muted");
        }
    }

    @Test
    void hudShowsTheMicrophoneStateAndTheVoiceUsersNearby() throws Exception {
        try (StandInGame alex = this.alex("", false)) {
            alex.run("join play.example.net");
            alex.await("[HUD] [NSSVC] Voice connected");
            // Before V is held, no HUD line reports a live microphone.
            assertFalse(alex.screenTexts().stream().anyMatch(text -> text.endsWith(" MIC LIVE")));
            alex.run("key V down");
            alex.awaitScreenText("MIC LIVE");
            alex.run("key V up", "press M");
            alex.awaitScreenText("MIC MUTED");
            alex.run("key M down", "wait 0.8", "key M up");
            alex.awaitScreenText("DEAFENED");
            alex.awaitScreenText("NSSVC  0");
        }
    }

    @Test
    void settingsScreenControlsChangeTheConfig() throws Exception {
        try (StandInGame alex = StandInGame.start("Alex", ALEX, accepted(this.port, ""), null, false)) {
            alex.run("join play.example.net", "press N");
            alex.await("[Screen] SkyVoiceScreen");
            alex.click("MUTE");
            alex.awaitConfig(config -> config.get("microphoneMuted").getAsBoolean(), "muted");

            alex.click("AUDIO");
            alex.awaitScreenText("ADAPTIVE FALLBACK");
            // The gain track runs from x 220 for 250 pixels over 0..4x: its middle is 2x.
            final int gainY = Integer.parseInt(alex.awaitScreenText("MIC GAIN").split(" ")[1]) + 4;
            alex.run("drag 230 " + gainY + " 345 " + gainY);
            alex.awaitConfig(config -> config.get("microphoneGain").getAsDouble() == 2.0, "gain 2x");
            alex.click("VOICE");
            alex.awaitConfig(config -> config.get("transmissionMode").getAsString().equals("voice_activation"),
                    "voice activation");
            // One scroll notch over the volume row is expected to set outputVolume to 1.1. The
            // check allows a tiny tolerance because the value is a double.
            final int volumeY = Integer.parseInt(alex.awaitScreenText("VOLUME").split(" ")[1]) + 4;
            alex.run("scroll 300 " + volumeY + " 1");
            alex.awaitConfig(config -> Math.abs(config.get("outputVolume").getAsDouble() - 1.1) < 1e-9, "volume");

            alex.click("WORLD");
            final int directionalY = Integer.parseInt(alex.awaitScreenText("DIRECTIONAL AUDIO").split(" ")[1]) + 4;
            // A click at x 500 on the directional audio row turns it off.
            alex.run("click 500 " + directionalY);
            alex.awaitConfig(config -> !config.get("directionalAudio").getAsBoolean(), "directional off");
            final int rangeY = Integer.parseInt(alex.awaitScreenText("HEARING RANGE").split(" ")[1]) + 4;
            // A click at x 345 on the hearing range track is expected to give 66.
            alex.run("click 345 " + rangeY);
            alex.awaitConfig(config -> config.get("proximityDistance").getAsDouble() == 66.0, "range 66");

            alex.click("PLAYERS");
            // Clicking the label ICONS ON switches the player mic icons off.
            alex.click("ICONS ON");
            alex.awaitConfig(config -> !config.get("showPlayerMicIcons").getAsBoolean(), "icons off");

            // A short window leaves no room for the output card above the footer, so it is left out.
            alex.run("window 640 300");
            alex.click("AUDIO");
            alex.awaitScreenText("MIC GAIN");
            // No screen line may end with " OUTPUT" once the window is too short for that card.
            assertTrue(alex.screenTexts().stream().noneMatch(line -> line.endsWith(" OUTPUT")));
        }
    }

    @Test
    void tabListShowsEachVoiceUsersMicrophone() throws Exception {
        try (StandInGame alex = this.alex("", false); StandInGame steve = this.steve("")) {
            meet(alex, steve);
            alex.run("key V down");
            // A filled circle marks Alex talking, a hollow one idle, and the crossed circle
            // deafened.
            steve.awaitTabEntry("Alex ●");
            alex.run("key V up");
            steve.awaitTabEntry("Alex ○");
            alex.run("key M down", "wait 0.8", "key M up");
            steve.awaitTabEntry("Alex ⊘");

            steve.run("press N");
            steve.await("[Screen] SkyVoiceScreen");
            steve.click("PLAYERS");
            steve.click("ICONS ON");
            // With icons off on Steve's side, Alex's entry drops back to the bare name.
            steve.awaitTabEntry("Alex");
        }
    }
}
