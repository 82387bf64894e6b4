/*
 * Registers four key bindings, an end-of-tick handler and a HUD element, then on every client tick
 * works out which voice room the player belongs to and keeps one VoiceConnection and AudioEngine
 * pair open for it. The tick also feeds the engine the listener position, push-to-talk state and,
 * for each nearby player, an acoustic path. Those paths come from voxel ray traversal through
 * block collision shapes, with a search for a detour around the first obstruction. The connection
 * and audio fields are assigned only in connect and disconnect, and a reconnect is requested by
 * clearing activeContext or setting reconnectRequested so that the next tick rebuilds them. Public
 * methods serve the settings screens: each edits VoiceConfig, saves it, and either pushes the
 * value into the live engine or requests a reconnect.
 */
package dev.mivovia.skyvoice.client;

import com.mojang.blaze3d.platform.InputConstants;
import dev.mivovia.skyvoice.client.audio.AcousticModel;
import dev.mivovia.skyvoice.client.audio.AudioEngine;
import dev.mivovia.skyvoice.client.audio.RnnoiseDenoiser;
import dev.mivovia.skyvoice.client.compat.EssentialWorldCompat;
import dev.mivovia.skyvoice.client.config.VoiceConfig;
import dev.mivovia.skyvoice.client.net.Identity;
import dev.mivovia.skyvoice.client.net.VoiceConnection;
import dev.mivovia.skyvoice.client.screen.SkyVoiceConsentScreen;
import dev.mivovia.skyvoice.client.screen.SkyVoiceScreen;
import dev.mivovia.skyvoice.client.screen.SkyVoiceUpdatePromptScreen;
import dev.mivovia.skyvoice.client.update.AutoUpdater;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sound.sampled.LineUnavailableException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.lwjgl.glfw.GLFW;

public final class SkyVoiceClient implements ClientModInitializer {
    /**
     * Written to config.privacyNoticeVersion on accept and on decline; showConsentPrompt reopens
     * the consent screen whenever the saved version is lower, so raising this number asks every
     * user again.
     */
    private static final int PRIVACY_NOTICE_VERSION = 2;
    /**
     * Hold threshold of 550 ms for the mute key: a press released sooner toggles microphone mute,
     * a press held this long toggles deafen once.
     */
    private static final long DEAFEN_HOLD_NANOS = 550_000_000L;
    /**
     * Set in onInitializeClient so the static playerMicIndicator can reach the running client; it
     * is null before that.
     */
    private static SkyVoiceClient instance;
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("nssvc", "voice"));

    private VoiceConfig config;
    private KeyMapping pushToTalk;
    private KeyMapping muteDeafen;
    private KeyMapping reconnect;
    private KeyMapping settings;
    private VoiceConnection connection;
    private AudioEngine audio;
    /**
     * Room id the open connection was built for. Setting it to null makes the next tick tear down
     * and rebuild the connection even when the room is unchanged. activeRoomId keeps the room for
     * peer-id lookups from UI calls and is cleared only when voice goes inactive.
     */
    private String activeContext;
    private String activeRoomId;
    private String activeServerLabel = "Not connected";
    /**
     * Deadlines compared with System.nanoTime(). A value of 0 means due at once, which
     * togglePlayerBlocked uses to force a presence update on the next tick.
     */
    private long nextPresenceNanos;
    private long nextOcclusionNanos;
    /**
     * Grace deadline set 15 s after connect; a connection that is still not open is left alone
     * until it passes.
     */
    private long reconnectAfterNanos;
    /**
     * Earliest time of the next manual reconnect, spacing manual reconnects at least 2 s apart.
     */
    private long nextManualReconnectNanos;
    private long nextShardReassignmentNanos;
    /**
     * Roster sample that the next presence tick is compared with to detect a lobby change.
     * shardRosterTransitionSamples counts consecutive samples that differed sharply from it.
     */
    private Set<String> lastShardRoster = Set.of();
    private int shardRosterTransitionSamples;
    /**
     * Written by show(), which is handed as a callback to VoiceConnection and AutoUpdater. It is
     * volatile so a write made outside the tick thread is seen when onEndTick reads and clears it.
     */
    private volatile String pendingStatus;
    private volatile boolean reconnectRequested;
    /**
     * One-shot flags, so each prompt opens at most once per game session even if the user closes
     * it.
     */
    private boolean updatePromptShown;
    private boolean consentPromptShown;
    /**
     * Tap/hold tracking for the mute key: the state of the previous tick, whether the hold action
     * already fired, and when the current press began.
     */
    private boolean muteKeyWasDown;
    private boolean muteKeyHoldHandled;
    private long muteKeyPressedNanos;

    /**
     * Runs once when the client starts. The update check starts here only if privacy was already
     * accepted; otherwise acceptPrivacyNotice starts it. The shutdown hook closes any open audio
     * engine and connection when the JVM exits.
     */
    @Override
    public void onInitializeClient() {
        instance = this;
        config = VoiceConfig.load();
        pushToTalk = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyvoice.push_to_talk", GLFW.GLFW_KEY_V, CATEGORY));
        muteDeafen = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyvoice.deafen", GLFW.GLFW_KEY_M, CATEGORY));
        reconnect = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyvoice.reconnect", InputConstants.UNKNOWN.getValue(), CATEGORY));
        settings = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyvoice.settings", GLFW.GLFW_KEY_N, CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("nssvc", "microphone_status"),
                this::renderMicrophoneHud);
        if (config.privacyAccepted) {
            startUpdateCheck();
        }
        // The denoiser preflight runs on a virtual thread so client start is not held up by it.
        Thread.ofVirtual().name("NSSVC RNNoise preflight").start(RnnoiseDenoiser::preflight);
        Runtime.getRuntime().addShutdownHook(Thread.ofPlatform()
                .name("NSSVC shutdown").unstarted(this::disconnect));
    }

    /**
     * Per-tick driver, run at the end of each client tick. It handles prompts and queued status
     * text, then key input and manual reconnects. It then leaves voice if it is not allowed,
     * chooses the room, rebuilds the connection on a room change, and finally pushes listener,
     * presence and occlusion data at 20 Hz, 10 Hz and 1 Hz respectively. Any early return skips
     * the rest of the tick.
     */
    private void onEndTick(Minecraft client) {
        showConsentPrompt(client);
        showUpdatePrompt(client);
        // Status text waits until a player exists, because the overlay only shows in game. Only
        // the latest message survives, since show() overwrites the field.
        if (pendingStatus != null && client.player != null) {
            client.gui.hud.setOverlayMessage(Component.literal("[NSSVC] " + pendingStatus), false);
            pendingStatus = null;
        }
        long now = System.nanoTime();
        while (muteDeafen.consumeClick()) {
            // Queued clicks are discarded; the key is handled as tap (mute) or hold (deafen) below.
        }
        boolean muteKeyDown = muteDeafen.isDown();
        // Tap or hold, traced: a press at t=0 records the time. If it is released at 0.3 s, the
        // third branch toggles mute. If it is still held at the first tick past 0.55 s, deafen
        // toggles at once, while the key is still down, and muteKeyHoldHandled stops the later
        // release from also toggling mute.
        if (muteKeyDown && !muteKeyWasDown) {
            muteKeyPressedNanos = now;
            muteKeyHoldHandled = false;
        } else if (muteKeyDown && !muteKeyHoldHandled
                && now - muteKeyPressedNanos >= DEAFEN_HOLD_NANOS) {
            toggleDeafen();
            muteKeyHoldHandled = true;
        } else if (!muteKeyDown && muteKeyWasDown && !muteKeyHoldHandled) {
            toggleMicrophoneMuted();
        }
        muteKeyWasDown = muteKeyDown;
        while (reconnect.consumeClick()) reconnectNow();
        while (settings.consumeClick()) client.gui.setScreen(new SkyVoiceScreen(this));
        // Reconnect presses only set reconnectRequested. The request is acted on here at most once
        // per 2 s, and a request inside that window stays pending rather than being dropped.
        // Clearing activeContext before disconnect makes the room check below connect again on
        // this same tick.
        if (reconnectRequested && now >= nextManualReconnectNanos) {
            reconnectRequested = false;
            nextManualReconnectNanos = now + 2_000_000_000L;
            activeContext = null;
            disconnect();
        }

        // Without consent, with voice disabled, or with no player or level (title screen,
        // loading), everything is torn down. This repeats every tick in that state, and disconnect
        // does nothing once both fields are null.
        if (!config.privacyAccepted || !config.enabled || client.player == null || client.level == null) {
            activeContext = null;
            activeRoomId = null;
            activeServerLabel = "Not connected";
            disconnect();
            return;
        }

        String serverAddress;
        String serverLabel;
        String mode;
        // Room key selection. Both shared-world branches produce the same prefix followed by a
        // UUID: a joining client takes it from the reported address, and a hosting client uses its
        // own profile id. Any other server uses its address, and singleplayer gets a key unique to
        // the local profile.
        if (client.getCurrentServer() != null) {
            String reportedAddress = client.getCurrentServer().ip;
            Optional<UUID> essentialHost = Identity.essentialWorldHost(reportedAddress);
            if (essentialHost.isPresent()) {
                serverAddress = "essential-sps:" + essentialHost.get();
                serverLabel = "Essential shared world";
            } else {
                serverAddress = reportedAddress;
                serverLabel = Identity.normalizeServerAddress(reportedAddress);
            }
            mode = "proximity";
        } else if (EssentialWorldCompat.isHostingSharedWorld()) {
            serverAddress = "essential-sps:" + client.getUser().getProfileId();
            serverLabel = "Essential shared world";
            mode = "proximity";
        } else {
            serverAddress = "singleplayer:" + client.getUser().getProfileId();
            serverLabel = "Singleplayer";
            mode = "proximity";
        }
        // Identity.roomId turns the key into the room id. When it differs from activeContext, the
        // old pair is closed before the new one is built, so two connections never coexist.
        String roomId = Identity.roomId(serverAddress, "");
        activeServerLabel = serverLabel;
        if (!Objects.equals(activeContext, roomId)) {
            disconnect();
            activeContext = roomId;
            activeRoomId = roomId;
            connect(client, roomId, mode);
        }
        // Both fields are null when connect failed. activeContext still equals the room id, so the
        // next ticks do not retry until something clears it.
        if (audio == null || connection == null) return;
        // After the 15 s grace, a connection that is not open clears activeContext. The next tick
        // then redoes room selection and builds a new connection.
        if (!connection.isOpen() && now >= reconnectAfterNanos) {
            // Re-enter context selection, especially if the original proximity shard died.
            activeContext = null;
            disconnect();
            return;
        }
        // The listener is updated every tick from the player's eye position and the camera yaw,
        // whatever the connection state.
        audio.setPushToTalkPressed(pushToTalk.isDown());
        Camera camera = client.gameRenderer.mainCamera();
        Vec3 listener = client.player.getEyePosition();
        audio.updateListener(listener.x(), listener.y(), listener.z(), camera.yRot());

        // The visible peer map is rebuilt and sent every tick, occlusion is recomputed every 100
        // ms and presence is sent every 1 s. All of it is skipped while the connection is not
        // open.
        if (connection.isOpen()) {
            connection.sendVoiceState(audio.isTransmitting(), audio.isDeafened());
            Map<String, VoiceConnection.PeerPosition> visible = visiblePeers(client, roomId);
            connection.refreshLocalPeers(visible);
            if (now >= nextOcclusionNanos) {
                nextOcclusionNanos = now + 100_000_000L;
                updateOcclusion(client, roomId);
            }
            if (now >= nextPresenceNanos) {
                nextPresenceNanos = now + 1_000_000_000L;
                String dimension = client.level.dimension().identifier().toString();
                Set<String> roster = lobbyRoster(client, roomId);
                // A sharp lobby change closes the connection and clears the context, so the next
                // tick connects again and the connection is given the new roster as its initial
                // roster.
                if (shouldReassignShard(roster, now)) {
                    show("Lobby changed; selecting the closest voice relay…");
                    activeContext = null;
                    disconnect();
                    return;
                }
                connection.sendPresence(client.player.getX(), client.player.getY(),
                        client.player.getZ(), dimension, visible, roster);
            }
        }
    }

    /**
     * Opens the consent screen once per session when the saved notice version is older than
     * PRIVACY_NOTICE_VERSION. It waits until the title screen is showing or a player exists, and
     * passes the current screen along. The instanceof check keeps a second copy from stacking on
     * an open one.
     */
    private void showConsentPrompt(Minecraft client) {
        if (consentPromptShown
                || config.privacyNoticeVersion >= PRIVACY_NOTICE_VERSION
                || client.gui.screen() instanceof SkyVoiceConsentScreen) {
            return;
        }
        boolean readyOnTitleScreen = client.gui.screen() instanceof TitleScreen;
        boolean readyInGame = client.player != null;
        if (!readyOnTitleScreen && !readyInGame) return;
        consentPromptShown = true;
        client.setScreenAndShow(new SkyVoiceConsentScreen(this, client.gui.screen()));
    }

    /**
     * Opens the update prompt once per session when AutoUpdater reports an update, with the same
     * readiness rule and return screen as the consent prompt.
     */
    private void showUpdatePrompt(Minecraft client) {
        if (updatePromptShown || client.gui.screen() instanceof SkyVoiceUpdatePromptScreen) return;
        AutoUpdater.AvailableUpdate update = AutoUpdater.availableUpdate();
        if (update == null) return;
        boolean readyOnTitleScreen = client.gui.screen() instanceof TitleScreen;
        boolean readyInGame = client.player != null;
        if (!readyOnTitleScreen && !readyInGame) return;
        updatePromptShown = true;
        client.setScreenAndShow(new SkyVoiceUpdatePromptScreen(client.gui.screen(), update));
    }

    /**
     * Builds the per-tick peer map from every loaded player except the local one and blocked ones.
     * Each entry is keyed by the room-scoped peer id, and its position is narrowed to float.
     */
    private Map<String, VoiceConnection.PeerPosition> visiblePeers(Minecraft client, String roomId) {
        Map<String, VoiceConnection.PeerPosition> peers = new HashMap<>();
        for (AbstractClientPlayer player : client.level.players()) {
            if (player == client.player || isBlocked(player.getUUID())) continue;
            // Voice position is placed 0.12 blocks below the eyes.
            Vec3 voiceSource = player.getEyePosition().add(0.0, -0.12, 0.0);
            peers.put(
                    Identity.peerId(roomId, player.getUUID()),
                    new VoiceConnection.PeerPosition((float) voiceSource.x(),
                            (float) voiceSource.y(), (float) voiceSource.z()));
        }
        return peers;
    }

    /**
     * Peer ids of tab-list players other than the local one, skipping null ids and blocked
     * players. It holds at most 128 entries, taken in the stream's order after filtering, and is
     * empty when there is no network handler.
     */
    private Set<String> lobbyRoster(Minecraft client, String roomId) {
        if (client.getConnection() == null) return Set.of();
        return client.getConnection().getListedOnlinePlayers().stream()
                .map(info -> info.getProfile().id())
                .filter(uuid -> uuid != null && !uuid.equals(client.player.getUUID()))
                .filter(uuid -> !isBlocked(uuid))
                .map(uuid -> Identity.peerId(roomId, uuid))
                .limit(128)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Decides whether the lobby changed enough to pick a relay shard again. It is always false
     * when no shard URLs are configured, and in that case the baseline roster is not updated.
     */
    private boolean shouldReassignShard(Set<String> roster, long now) {
        if (config.relayShardUrls.isEmpty()) return false;
        // Rosters under four players are too small to compare, so the sample just becomes the new
        // baseline.
        if (lastShardRoster.size() < 4 || roster.size() < 4) {
            lastShardRoster = roster;
            shardRosterTransitionSamples = 0;
            return false;
        }
        long overlap = roster.stream().filter(lastShardRoster::contains).count();
        // A major change means the overlap is under a third of the smaller roster. Example:
        // baselines of 10 with 3 shared gives 9 < 10, a major change; 4 shared gives 12, which is
        // not.
        boolean majorChange = overlap * 3 < Math.min(lastShardRoster.size(), roster.size());
        if (!majorChange) {
            lastShardRoster = roster;
            shardRosterTransitionSamples = 0;
            return false;
        }
        // The baseline is kept during a transition, so the second sample is still compared with
        // the old roster. Two major samples in a row (about 2 s of presence ticks) are needed,
        // plus the 10 s cooldown.
        shardRosterTransitionSamples++;
        if (shardRosterTransitionSamples >= 2 && now >= nextShardReassignmentNanos) {
            lastShardRoster = roster;
            shardRosterTransitionSamples = 0;
            // Cooldown before another reassignment may happen.
            nextShardReassignmentNanos = now + 10_000_000_000L;
            return true;
        }
        return false;
    }

    /**
     * Recomputes each loaded player's acoustic path, water state and volume for the engine. It
     * runs every 100 ms from the tick and immediately when a muffling option is toggled. Blocked
     * players are included here but get volume 0.
     */
    private void updateOcclusion(Minecraft client, String roomId) {
        if (audio == null) return;
        boolean listenerUnderwater = config.waterMuffling && client.player.isUnderWater();
        for (AbstractClientPlayer player : client.level.players()) {
            if (player == client.player) continue;
            String peerId = Identity.peerId(roomId, player.getUUID());
            // The squared limit is compared with distanceToSqr, so no square root is needed; for
            // example 24 blocks gives 576.
            double maximumDistanceSquared = config.proximityDistance * config.proximityDistance;
            VoiceConnection.PeerVoiceState peerState = connection == null
                    ? null : connection.peerState(peerId);
            boolean voicePeer = peerState != null;
            // Ray tracing is done only with wall muffling on, for players the connection knows as
            // voice peers, within proximity distance. Everyone else gets an unoccluded direct
            // route at the eye. A detour search is requested only while the peer is transmitting.
            AcousticRoute route = config.wallMuffling && voicePeer
                    && client.player.distanceToSqr(player) <= maximumDistanceSquared
                    ? acousticRoute(client, player, peerState.transmitting())
                    : AcousticRoute.direct(player.getEyePosition(), 0.0);
            audio.setAcousticPath(
                    peerId,
                    route.occlusion,
                    route.apparentSource.x(),
                    route.apparentSource.y(),
                    route.apparentSource.z(),
                    route.pathDistance,
                    route.propagated,
                    config.directionalAudio
                            ? sourceDirectivity(player, client.player.getEyePosition(), route) : 0.0);
            // Each underwater flag counts only when water muffling is enabled: the first is the
            // listener's, the second the speaker's.
            audio.setWaterState(peerId, listenerUnderwater,
                    config.waterMuffling && player.isUnderWater());
            // Blocked players are silenced; others use their saved volume, or 1.0 if none is
            // saved.
            double volume = isBlocked(player.getUUID()) ? 0.0
                    : config.playerVolumes.getOrDefault(player.getUUID().toString(), 1.0);
            audio.setSpeakerVolume(peerId, volume);
        }
    }

    /**
     * Dot product of the speaker's look vector with the unit vector toward where the sound leaves:
     * the listener, or the detour point when the route is propagated. It is 1 when facing that way
     * and -1 when facing away, and AcousticModel turns it into the directivity value.
     */
    private static double sourceDirectivity(
            AbstractClientPlayer speaker, Vec3 listener, AcousticRoute route) {
        Vec3 source = speaker.getEyePosition();
        Vec3 acousticTarget = route.propagated ? route.apparentSource : listener;
        Vec3 towardTarget = acousticTarget.subtract(source);
        double distance = towardTarget.length();
        // When the speaker stands at the target there is no direction, so 0 is returned.
        if (distance < 0.000001) return 0;
        double facingDot = speaker.getLookAngle().dot(towardTarget.scale(1.0 / distance));
        return AcousticModel.sourceDirectivityFromDot(facingDot);
    }

    /**
     * Estimates occlusion between listener and speaker from six paired rays. The first runs eye to
     * eye, and the others shift both ends sideways or down (listener by 0.22 and 0.35, speaker by
     * 0.28 and 0.55), so one thin obstacle does not decide the result. All traces share one
     * block-shape cache, and the detour search reuses it.
     */
    private AcousticRoute acousticRoute(
            Minecraft client, AbstractClientPlayer player, boolean seekPropagation) {
        Vec3 listener = client.player.getEyePosition();
        Vec3 eye = player.getEyePosition();
        Vec3[] origins = {
                listener, listener.add(0.22, 0, 0), listener.add(-0.22, 0, 0),
                listener.add(0, 0, 0.22), listener.add(0, 0, -0.22), listener.add(0, -0.35, 0)};
        Vec3[] targets = {
                eye, eye.add(0.28, 0, 0), eye.add(-0.28, 0, 0),
                eye.add(0, 0, 0.28), eye.add(0, 0, -0.28), eye.add(0, -0.55, 0)};
        double[] rays = new double[targets.length];
        Map<Long, CollisionCell> shapeCache = new HashMap<>();
        RayTrace centerTrace = null;
        for (int index = 0; index < targets.length; index++) {
            RayTrace trace = rayOcclusion(client, origins[index], targets[index], shapeCache);
            rays[index] = trace.occlusion;
            if (index == 0) centerTrace = trace;
        }
        double directOcclusion = AcousticModel.combineRays(rays);
        AcousticRoute direct = AcousticRoute.direct(eye, directOcclusion);
        // A detour is searched only when it is requested, the combined occlusion is at least 0.28,
        // and the centre ray actually hit something. RayTrace.CLEAR carries NaN, so isFinite
        // rejects it.
        if (!seekPropagation || directOcclusion < 0.28 || centerTrace == null
                || !Double.isFinite(centerTrace.firstSolid)) return direct;
        AcousticRoute propagated = findPropagatedRoute(
                client, listener, eye, centerTrace.firstSolid, directOcclusion, shapeCache);
        return propagated == null ? direct : propagated;
    }

    /**
     * Looks for a point beside the first obstruction through which sound reaches the listener with
     * less occlusion than the direct line. Candidates are 8 points, spaced 45° apart, on each of 4
     * rings around the obstruction in the plane across the listener-to-speaker line: 32 points,
     * each tested with two rays. It returns the lowest-scoring candidate, or null.
     */
    private AcousticRoute findPropagatedRoute(
            Minecraft client, Vec3 listener, Vec3 speaker, double firstSolid,
            double directOcclusion, Map<Long, CollisionCell> shapeCache) {
        // Under one block apart, no detour is tried.
        double directDistance = listener.distanceTo(speaker);
        if (directDistance < 1.0) return null;
        double forwardX = (speaker.x() - listener.x()) / directDistance;
        double forwardY = (speaker.y() - listener.y()) / directDistance;
        double forwardZ = (speaker.z() - listener.z()) / directDistance;
        // A frame is built around the unit forward vector. side is horizontal and perpendicular to
        // it. When forward is straight up or down, horizontal is about 0 and side falls back to
        // +X.
        double horizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        double sideX = horizontal < 0.000001 ? 1.0 : -forwardZ / horizontal;
        double sideY = 0.0;
        double sideZ = horizontal < 0.000001 ? 0.0 : forwardX / horizontal;
        // vertical is world up minus its component along forward, giving (-fx·fy, 1-fy², -fz·fy).
        // For a level forward with fy=0 it is exactly (0,1,0). It shrinks to zero when forward is
        // vertical, which the fallback to +Z below handles.
        double verticalX = -forwardX * forwardY;
        double verticalY = 1.0 - forwardY * forwardY;
        double verticalZ = -forwardZ * forwardY;
        double verticalLength = Math.sqrt(
                verticalX * verticalX + verticalY * verticalY + verticalZ * verticalZ);
        if (verticalLength < 0.000001) {
            verticalX = 0;
            verticalY = 0;
            verticalZ = 1;
        } else {
            verticalX /= verticalLength;
            verticalY /= verticalLength;
            verticalZ /= verticalLength;
        }
        // firstSolid is the parameter along the centre ray (0 at the listener, 1 at the speaker),
        // so this is where that ray first entered a block. Example: 10 blocks apart with
        // firstSolid 0.4 puts it 4 blocks out.
        Vec3 obstruction = listener.add(
                forwardX * directDistance * firstSolid,
                forwardY * directDistance * firstSolid,
                forwardZ * directDistance * firstSolid);
        double bestScore = Double.POSITIVE_INFINITY;
        AcousticRoute best = null;
        double[] radii = {0.9, 1.8, 2.8, 3.8};
        for (double radius : radii) {
            for (int sample = 0; sample < 8; sample++) {
                // Angle 0 lies to the side, π/2 straight up, π the other side and 3π/2 below.
                double angle = sample * Math.PI / 4.0;
                double sideAmount = Math.cos(angle) * radius;
                double verticalAmount = Math.sin(angle) * radius;
                Vec3 candidate = obstruction.add(
                        sideX * sideAmount + verticalX * verticalAmount,
                        sideY * sideAmount + verticalY * verticalAmount,
                        sideZ * sideAmount + verticalZ * verticalAmount);
                RayTrace listenerSegment = rayOcclusion(client, listener, candidate, shapeCache);
                RayTrace speakerSegment = rayOcclusion(client, candidate, speaker, shapeCache);
                // The two legs combine as independent losses, 1-(1-a)(1-b). Example: 0.1 and 0.1
                // give 0.19 and pass; 0.2 and 0.1 give 0.28 and exceed the 0.22 limit.
                double segmentOcclusion = 1.0
                        - (1.0 - listenerSegment.occlusion) * (1.0 - speakerSegment.occlusion);
                if (segmentOcclusion > 0.22) continue;
                double listenerDistance = listener.distanceTo(candidate);
                double speakerDistance = speaker.distanceTo(candidate);
                double pathDistance = listenerDistance + speakerDistance;
                // Extra path relative to the direct line. Example: direct 10 with legs 6 and 5.5
                // gives 0.15 and is kept; legs 8 and 7 give 0.5 and are rejected. By the triangle
                // inequality the sum is never shorter than the direct line, so a negative value
                // only comes from rounding.
                double excessRatio = pathDistance / directDistance - 1.0;
                if (excessRatio < 0 || excessRatio > 0.45) continue;
                double bend = bendRadians(speaker, candidate, listener,
                        speakerDistance, listenerDistance);
                double propagatedOcclusion = AcousticModel.diffractionOcclusion(
                        segmentOcclusion, excessRatio, bend);
                // A detour has to beat the direct occlusion by at least 12% to be considered at
                // all.
                if (propagatedOcclusion >= directOcclusion * 0.88) continue;
                double score = AcousticModel.propagationScore(
                        propagatedOcclusion, excessRatio, bend);
                // Ties keep the earlier candidate, which is the smaller radius, then the lower
                // angle.
                if (score < bestScore) {
                    bestScore = score;
                    best = new AcousticRoute(
                            propagatedOcclusion, candidate, pathDistance, true);
                }
            }
        }
        return best;
    }

    /**
     * Angle between the incoming leg (speaker to bend) and the outgoing leg (bend to listener): 0
     * for a straight path, π/2 for a right-angle corner, near π for a reversal. A leg of near-zero
     * length returns 0.
     */
    private static double bendRadians(
            Vec3 speaker, Vec3 bend, Vec3 listener, double firstLength, double secondLength) {
        if (firstLength < 0.000001 || secondLength < 0.000001) return 0;
        double firstX = (bend.x() - speaker.x()) / firstLength;
        double firstY = (bend.y() - speaker.y()) / firstLength;
        double firstZ = (bend.z() - speaker.z()) / firstLength;
        double secondX = (listener.x() - bend.x()) / secondLength;
        double secondY = (listener.y() - bend.y()) / secondLength;
        double secondZ = (listener.z() - bend.z()) / secondLength;
        double cosine = firstX * secondX + firstY * secondY + firstZ * secondZ;
        // The cosine is clamped because rounding can push it just past ±1, where acos returns NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, cosine)));
    }

    /**
     * Walks the blocks the segment crosses with a 3-D DDA, using parameter t from 0 at origin to 1
     * at target. Each block's collision boxes are clipped to the segment and stored as t intervals
     * with that block's resistance. It returns the occlusion from the resistance-weighted solid
     * length and the number of separate barriers, plus the first entry and last exit t. Segments
     * under half a block are treated as clear.
     */
    private RayTrace rayOcclusion(
            Minecraft client, Vec3 origin, Vec3 target, Map<Long, CollisionCell> shapeCache) {
        double distance = origin.distanceTo(target);
        if (distance < 0.5) return RayTrace.CLEAR;
        double dx = target.x() - origin.x();
        double dy = target.y() - origin.y();
        double dz = target.z() - origin.z();

        // Dynamic entities are intentionally excluded: one player must not be
        // muted because another player or mob happens to stand between ears.
        BlockPos start = BlockPos.containing(origin.x(), origin.y(), origin.z());
        // The voxel holding the target: reaching it ends the walk.
        BlockPos finish = BlockPos.containing(target.x(), target.y(), target.z());
        int blockX = start.getX();
        int blockY = start.getY();
        int blockZ = start.getZ();
        // The sign of each component is the block step along that axis; zero marks an axis the
        // segment never crosses.
        int stepX = Double.compare(dx, 0.0);
        int stepY = Double.compare(dy, 0.0);
        int stepZ = Double.compare(dz, 0.0);
        // t needed to cross one whole block along an axis, since t spans the full delta. Example:
        // dx = 4 gives 0.25.
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        // t of the first grid plane crossed on each axis. Example: origin x 10.3 in block 10 with
        // dx 4 gives (11 - 10.3) / 4 = 0.175; with dx -4 it gives (10 - 10.3) / -4 = 0.075.
        double tMaxX = firstBoundaryT(origin.x(), blockX, dx, stepX);
        double tMaxY = firstBoundaryT(origin.y(), blockY, dy, stepY);
        double tMaxZ = firstBoundaryT(origin.z(), blockZ, dz, stepZ);
        List<MaterialInterval> intervals = new ArrayList<>();

        // DDA traverses exactly the voxels crossed by this segment. Separate
        // listener-centered rays therefore capture edges where the ear position
        // changes while the speaker remains fixed, or vice versa.
        for (int visited = 0; visited < 1024; visited++) {
            BlockPos pos = new BlockPos(blockX, blockY, blockZ);
            // Block state, collision shape and resistance are read once per packed block position
            // per cache. Empty shapes, such as air or passable blocks, are cached with no boxes.
            CollisionCell cell = shapeCache.computeIfAbsent(pos.asLong(), ignored -> {
                BlockState state = client.level.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(client.level, pos);
                return new CollisionCell(
                        shape.isEmpty() ? List.of() : shape.toAabbs(),
                        acousticResistance(state));
            });
            // Collision boxes are block-local, so the block coordinates are added to place them in
            // the world before clipping.
            for (AABB box : cell.boxes) {
                RayInterval interval = intersect(origin, dx, dy, dz,
                        box.minX + blockX, box.minY + blockY, box.minZ + blockZ,
                        box.maxX + blockX, box.maxY + blockY, box.maxZ + blockZ);
                if (interval != null) {
                    intervals.add(new MaterialInterval(
                            interval.start, interval.end, cell.resistance));
                }
            }
            if (blockX == finish.getX() && blockY == finish.getY() && blockZ == finish.getZ()) break;
            double nextBoundary = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            // Stops when the next plane lies past the segment end, or when no axis moves. Together
            // with the 1024-block cap, this ends the walk even if rounding misses the target
            // voxel.
            if (!Double.isFinite(nextBoundary) || nextBoundary > 1.0) break;
            // When planes are reached at the same t, every tied axis steps at once, crossing an
            // edge or corner in a single move.
            double tieEpsilon = 1.0e-10;
            if (tMaxX <= nextBoundary + tieEpsilon) {
                blockX += stepX;
                tMaxX += tDeltaX;
            }
            if (tMaxY <= nextBoundary + tieEpsilon) {
                blockY += stepY;
                tMaxY += tDeltaY;
            }
            if (tMaxZ <= nextBoundary + tieEpsilon) {
                blockZ += stepZ;
                tMaxZ += tDeltaZ;
            }
        }

        if (intervals.isEmpty()) return RayTrace.CLEAR;
        intervals.sort(Comparator.comparingDouble(MaterialInterval::start));
        // Sums each interval's t-length times its resistance. Example: on a 10-block segment, one
        // full stone block is 0.1 × 1.0 and one glass block is 0.1 × 0.7. After capping at 1 this
        // is multiplied by distance, giving 1.0 and 0.7 blocks respectively, never more than the
        // whole segment.
        double equivalentSolidFraction = 0;
        for (MaterialInterval interval : intervals) {
            equivalentSolidFraction += (interval.end - interval.start) * interval.resistance;
        }
        // Merge immediately adjacent solid voxel faces into one barrier, while
        // preserving separated gaps such as a doorway or broken window.
        double mergeGap = 0.035 / distance;
        double currentEnd = intervals.getFirst().end;
        int barriers = 0;
        // Intervals are sorted by start, so each one either extends the running barrier or closes
        // it and opens a new one.
        for (int index = 1; index < intervals.size(); index++) {
            MaterialInterval interval = intervals.get(index);
            if (interval.start <= currentEnd + mergeGap) currentEnd = Math.max(currentEnd, interval.end);
            else {
                barriers++;
                currentEnd = interval.end;
            }
        }
        // Counts the barrier still open after the loop, so any hit yields at least one barrier.
        barriers++;
        double lastSolid = intervals.getFirst().end;
        for (MaterialInterval interval : intervals) {
            lastSolid = Math.max(lastSolid, interval.end);
        }
        // The first interval's start is the earliest entry, which findPropagatedRoute uses as
        // firstSolid to place the obstruction.
        return new RayTrace(
                AcousticModel.pathOcclusion(
                        Math.min(1.0, equivalentSolidFraction) * distance, barriers),
                intervals.getFirst().start,
                lastSolid);
    }

    /**
     * Material tags are checked before sound type, in order: leaves, then wool, carpets and
     * vibration-dampening blocks, then wooden planks, logs, doors and trapdoors. A block in
     * several tags gets the first match. Everything else is classified by its sound type.
     */
    static double acousticResistance(BlockState state) {
        if (state.is(BlockTags.LEAVES)) return AcousticMaterial.FOLIAGE.resistance;
        if (state.is(BlockTags.WOOL)
                || state.is(BlockTags.WOOL_CARPETS)
                || state.is(BlockTags.DAMPENS_VIBRATIONS)) {
            return AcousticMaterial.DAMPENING.resistance;
        }
        if (state.is(BlockTags.PLANKS)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_TRAPDOORS)) {
            return AcousticMaterial.WOOD.resistance;
        }
        return acousticResistance(state.getSoundType());
    }

    /**
     * Untagged blocks by sound type; any sound type not listed counts as masonry.
     */
    private static double acousticResistance(SoundType sound) {
        if (sound == SoundType.WOOL) return AcousticMaterial.DAMPENING.resistance;
        if (sound == SoundType.WOOD) return AcousticMaterial.WOOD.resistance;
        if (sound == SoundType.GLASS) return AcousticMaterial.GLASS.resistance;
        if (sound == SoundType.METAL
                || sound == SoundType.ANVIL
                || sound == SoundType.COPPER
                || sound == SoundType.IRON
                || sound == SoundType.CHAIN) {
            return AcousticMaterial.METAL.resistance;
        }
        return AcousticMaterial.MASONRY.resistance;
    }

    /**
     * Multipliers applied to solid length crossed. Masonry is the 1.0 baseline, so one block of
     * foliage weighs 0.28 blocks and one of a dampening material 1.2.
     */
    enum AcousticMaterial {
        FOLIAGE(0.28), GLASS(0.70), WOOD(0.84), MASONRY(1.00),
        METAL(1.12), DAMPENING(1.20);

        private final double resistance;

        AcousticMaterial(double resistance) {
            this.resistance = resistance;
        }

        double resistance() {
            return resistance;
        }
    }

    /**
     * Returns infinity for an axis with no motion, so the min in the walk never picks it.
     */
    private static double firstBoundaryT(double origin, int block, double direction, int step) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        double boundary = step > 0 ? block + 1.0 : block;
        return (boundary - origin) / direction;
    }

    /**
     * Slab-method clip of the segment against one box, narrowing t from [0,1] axis by axis. It
     * returns null for a miss or for an overlap of 1e-7 or less, such as a ray grazing a face.
     */
    static RayInterval intersect(Vec3 origin, double dx, double dy, double dz,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double[] range = {0.0, 1.0};
        if (!clipAxis(origin.x(), dx, minX, maxX, range)) return null;
        if (!clipAxis(origin.y(), dy, minY, maxY, range)) return null;
        if (!clipAxis(origin.z(), dz, minZ, maxZ, range)) return null;
        return range[1] - range[0] > 0.0000001 ? new RayInterval(range[0], range[1]) : null;
    }

    /**
     * Clips the t range to one axis slab. Example: origin 0, direction 10, slab [3,4] narrows it
     * to 0.3..0.4. A negative direction swaps entry and exit. A direction under 1e-12 counts as
     * parallel: it keeps the range when the origin lies inside the slab and misses otherwise.
     */
    private static boolean clipAxis(double origin, double direction,
            double minimum, double maximum, double[] range) {
        if (Math.abs(direction) < 1.0e-12) return origin >= minimum && origin <= maximum;
        double first = (minimum - origin) / direction;
        double second = (maximum - origin) / direction;
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
        }
        range[0] = Math.max(range[0], first);
        range[1] = Math.min(range[1], second);
        return range[1] >= range[0];
    }

    /**
     * Entry and exit t of one box along a segment.
     */
    record RayInterval(double start, double end) {}
    /**
     * A box interval tagged with the resistance of its block.
     */
    private record MaterialInterval(double start, double end, double resistance) {}
    /**
     * Cached per block: world-independent boxes and one resistance value.
     */
    private record CollisionCell(List<AABB> boxes, double resistance) {}

    /**
     * Occlusion plus the t of the first entry and last exit. CLEAR uses NaN for both, so callers
     * test them with Double.isFinite.
     */
    private record RayTrace(double occlusion, double firstSolid, double lastSolid) {
        private static final RayTrace CLEAR = new RayTrace(0, Double.NaN, Double.NaN);
    }

    /**
     * Direct routes keep the speaker's eye as source with path distance 0 and propagated false.
     * Propagated ones carry the detour point and the total length of both legs.
     */
    private record AcousticRoute(
            double occlusion,
            Vec3 apparentSource,
            double pathDistance,
            boolean propagated) {
        private static AcousticRoute direct(Vec3 source, double occlusion) {
            return new AcousticRoute(occlusion, source, 0, false);
        }
    }

    /**
     * Builds the relay URIs, seeds the shard-change baseline with the current lobby, then creates
     * the connection and an engine configured from the current settings. It links the two, starts
     * audio and opens the 15 s grace window. Any LineUnavailableException or RuntimeException,
     * including a bad relay URL, shows a message and disconnects, which leaves both fields null.
     */
    private void connect(Minecraft client, String roomId, String mode) {
        try {
            URI relayUri = Identity.relayUri(config.relayUrl);
            List<URI> relayShardUris = config.relayShardUrls.stream()
                    .map(Identity::relayUri).toList();
            Set<String> initialRoster = lobbyRoster(client, roomId);
            lastShardRoster = initialRoster;
            shardRosterTransitionSamples = 0;
            String peerId = Identity.peerId(roomId, client.getUser().getProfileId());
            // Shown before the link starts, so its own "Voice connected" can only come after.
            show("Connecting to voice relay…");
            connection = new VoiceConnection(relayUri, relayShardUris, initialRoster,
                    roomId, peerId, mode, client.getUser().getName(),
                    client.getUser().getProfileId(), client.getUser().getAccessToken(),
                    client.services().sessionService(),
                    this::show);
            // The engine takes the connection in its constructor and attachAudio links back the
            // other way, so the connection must be created first.
            audio = new AudioEngine(connection, config.directionalAudio,
                    config.microphoneDevice, config.transmissionMode,
                    config.microphoneMuted, config.deafened,
                    config.voiceActivationThreshold, config.noiseSuppression,
                    config.automaticGainControl, config.microphoneGain,
                    config.outputVolume, config.proximityDistance);
            connection.attachAudio(audio);
            audio.start();
            reconnectAfterNanos = System.nanoTime() + 15_000_000_000L;
        } catch (LineUnavailableException exception) {
            show("No usable microphone/speaker: " + exception.getMessage());
            disconnect();
        } catch (RuntimeException exception) {
            show("Voice setup failed: " + exception.getMessage());
            disconnect();
        }
    }

    /**
     * Only stores the text; onEndTick shows it as an overlay once a player exists, and the last
     * message before that wins.
     */
    private void show(String message) {
        pendingStatus = message;
    }

    /**
     * Key labels for the settings screens.
     */
    public String pushToTalkKeyLabel() {
        return keyLabel(pushToTalk);
    }

    public String muteDeafenKeyLabel() {
        return keyLabel(muteDeafen);
    }

    public String reconnectKeyLabel() {
        return keyLabel(reconnect);
    }

    public String settingsKeyLabel() {
        return keyLabel(settings);
    }

    /**
     * Before the bindings are registered the mapping is null and "NOT BOUND" is shown; otherwise
     * the translated key name is upper-cased with Locale.ROOT.
     */
    private static String keyLabel(KeyMapping mapping) {
        if (mapping == null) return "NOT BOUND";
        return mapping.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
    }

    /**
     * Snapshot for the diagnostics screen. Connection and audio are read into locals once, so
     * every value comes from the same pair, and zeroed records or config values stand in when no
     * engine is running. The relay host gets ":port" only when the URI names a port, because
     * getPort() returns -1 otherwise, and falls back to the raw setting if the URL cannot be
     * parsed.
     */
    public Diagnostics diagnostics() {
        VoiceConnection currentConnection = connection;
        AudioEngine currentAudio = audio;
        AudioEngine.ReceiveDiagnostics receiveDiagnostics = currentAudio == null
                ? new AudioEngine.ReceiveDiagnostics(0, 0, 0, 0, 0, 0, 0, 0)
                : currentAudio.receiveDiagnostics();
        AudioEngine.AcousticDiagnostics acousticDiagnostics = currentAudio == null
                ? new AudioEngine.AcousticDiagnostics(0, 0, false)
                : currentAudio.acousticDiagnostics();
        String relayHost;
        try {
            URI uri = Identity.relayUri(config.relayUrl);
            relayHost = uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (RuntimeException ignored) {
            relayHost = config.relayUrl;
        }
        return new Diagnostics(
                config.enabled,
                currentConnection == null ? "Disconnected" : currentConnection.state(),
                currentConnection == null ? 0 : currentConnection.peerCount(),
                activeServerLabel,
                currentConnection == null ? 0 : currentConnection.sentAudioPackets(),
                currentConnection == null ? 0 : currentConnection.droppedAudioPackets(),
                currentConnection == null ? 0 : currentConnection.failedAudioPackets(),
                currentConnection == null ? 0 : currentConnection.receivedAudioPackets(),
                receiveDiagnostics.concealedFrames(),
                receiveDiagnostics.gapConcealedFrames(),
                receiveDiagnostics.starvedConcealedFrames(),
                receiveDiagnostics.fecRecoveredFrames(),
                receiveDiagnostics.sequenceResyncs(),
                receiveDiagnostics.bufferUnderruns(),
                receiveDiagnostics.decodeFailures(),
                receiveDiagnostics.playbackUnderruns(),
                currentAudio != null && currentAudio.isTransmitting(),
                currentAudio == null ? config.deafened : currentAudio.isDeafened(),
                currentAudio == null ? config.microphoneMuted
                        : currentAudio.isMicrophoneMuted(),
                currentAudio == null ? 0 : currentAudio.microphoneLevel(),
                currentAudio == null ? 0 : currentAudio.outputLevel(),
                currentAudio == null ? 0 : currentAudio.activeSpeakers(),
                acousticDiagnostics.occlusion(),
                acousticDiagnostics.waterState(),
                acousticDiagnostics.propagated(),
                config.microphoneGain,
                config.outputVolume,
                config.proximityDistance,
                config.voiceActivationThreshold,
                config.microphoneDevice.isBlank() ? "System Default" : config.microphoneDevice,
                config.transmissionMode,
                config.directionalAudio,
                config.wallMuffling,
                config.waterMuffling,
                config.noiseSuppression,
                currentAudio == null ? (config.noiseSuppression ? "INITIALIZING" : "OFF")
                        : currentAudio.noiseSuppressionMode(),
                config.automaticGainControl,
                currentAudio != null && currentAudio.isMicrophoneTest(),
                config.showPlayerMicIcons,
                relayHost,
                AutoUpdater.status());
    }

    /**
     * Enabling before privacy is accepted opens the consent screen instead of changing anything.
     * Otherwise the flag flips and a reconnect is requested, so the next tick connects or tears
     * down.
     */
    public void toggleEnabled() {
        if (!config.enabled && !config.privacyAccepted) {
            Minecraft client = Minecraft.getInstance();
            client.setScreenAndShow(new SkyVoiceConsentScreen(this, client.gui.screen()));
            return;
        }
        config.enabled = !config.enabled;
        config.save();
        reconnectNow();
    }

    /**
     * Flips between the two modes; any other stored value moves to push_to_talk.
     */
    public void cycleTransmissionMode() {
        setTransmissionMode("push_to_talk".equals(config.transmissionMode)
                ? "voice_activation" : "push_to_talk");
    }

    /**
     * Anything other than "voice_activation" becomes "push_to_talk", and an unchanged mode does
     * nothing. The mode is passed only to the AudioEngine constructor, so a change requests a
     * reconnect to build a new engine.
     */
    public void setTransmissionMode(String mode) {
        String sanitized = "voice_activation".equals(mode)
                ? "voice_activation" : "push_to_talk";
        if (sanitized.equals(config.transmissionMode)) return;
        config.transmissionMode = sanitized;
        config.save();
        reconnectNow();
    }

    /**
     * Steps through the device list with "" (system default) after the last entry. Example with
     * devices A and B: "" → A → B → "" → A. An unknown saved device or an empty list resets to "".
     */
    public void cycleMicrophone() {
        List<String> devices = AudioEngine.microphoneDevices();
        if (devices.isEmpty()) {
            config.microphoneDevice = "";
        } else if (config.microphoneDevice.isBlank()) {
            config.microphoneDevice = devices.getFirst();
        } else {
            int current = devices.indexOf(config.microphoneDevice);
            config.microphoneDevice = current >= 0 && current + 1 < devices.size()
                    ? devices.get(current + 1) : "";
        }
        config.save();
        reconnectNow();
    }

    /**
     * Directional audio is also a constructor-only setting, hence the reconnect.
     */
    public void toggleDirectionalAudio() {
        config.directionalAudio = !config.directionalAudio;
        config.save();
        reconnectNow();
    }

    /**
     * Recomputes occlusion at once instead of waiting up to 100 ms for the next tick, when an
     * engine, a room and a level exist.
     */
    public void toggleWallMuffling() {
        config.wallMuffling = !config.wallMuffling;
        config.save();
        if (audio != null && activeRoomId != null) {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) updateOcclusion(client, activeRoomId);
        }
    }

    public void toggleWaterMuffling() {
        config.waterMuffling = !config.waterMuffling;
        config.save();
        if (audio != null && activeRoomId != null) {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) updateOcclusion(client, activeRoomId);
        }
    }

    /**
     * Applied live to the running engine; the saved value also seeds the next engine.
     */
    public void toggleNoiseSuppression() {
        config.noiseSuppression = !config.noiseSuppression;
        config.save();
        if (audio != null) audio.setNoiseSuppression(config.noiseSuppression);
    }

    public void toggleAutomaticGainControl() {
        config.automaticGainControl = !config.automaticGainControl;
        config.save();
        if (audio != null) audio.setAutomaticGainControl(config.automaticGainControl);
    }

    /**
     * Needs a running engine; the message reads the state back after setting it.
     */
    public void toggleMicrophoneTest() {
        if (audio == null) return;
        audio.setMicrophoneTest(!audio.isMicrophoneTest());
        show(audio.isMicrophoneTest()
                ? "Microphone test on - use headphones" : "Microphone test off");
    }

    public void stopMicrophoneTest() {
        if (audio != null) audio.setMicrophoneTest(false);
    }

    public void togglePlayerMicIcons() {
        config.showPlayerMicIcons = !config.showPlayerMicIcons;
        config.save();
    }

    /**
     * Saved so a new engine starts deafened too; it works without an engine and only updates the
     * config then.
     */
    public void toggleDeafen() {
        config.deafened = !config.deafened;
        config.save();
        if (audio != null) audio.setDeafened(config.deafened);
        show(config.deafened ? "Deafened" : "Undeafened");
    }

    public void toggleMicrophoneMuted() {
        config.microphoneMuted = !config.microphoneMuted;
        config.save();
        if (audio != null) audio.setMicrophoneMuted(config.microphoneMuted);
        show(config.microphoneMuted ? "Microphone muted" : "Microphone unmuted");
    }

    /**
     * Adjust methods add a delta and go through the matching setter, which clamps. Example: gain
     * 3.9 + 0.25 clamps to 4.0.
     */
    public void adjustMicrophoneGain(double delta) {
        setMicrophoneGain(config.microphoneGain + delta);
    }

    public void setMicrophoneGain(double value) {
        config.microphoneGain = Math.max(0.0, Math.min(4.0, value));
        config.save();
        if (audio != null) audio.setMicrophoneGain(config.microphoneGain);
    }

    public void adjustOutputVolume(double delta) {
        setOutputVolume(config.outputVolume + delta);
    }

    /**
     * Output volume is kept within 0 to 2.
     */
    public void setOutputVolume(double value) {
        config.outputVolume = Math.max(0.0, Math.min(2.0, value));
        config.save();
        if (audio != null) audio.setOutputVolume(config.outputVolume);
    }

    public void adjustProximityDistance(double delta) {
        setProximityDistance(config.proximityDistance + delta);
    }

    /**
     * Proximity distance is kept within 4 to 128 blocks.
     */
    public void setProximityDistance(double value) {
        config.proximityDistance = Math.max(4.0, Math.min(128.0, value));
        config.save();
        if (audio != null) audio.setProximityDistance(config.proximityDistance);
    }

    public void adjustVoiceActivationThreshold(double delta) {
        setVoiceActivationThreshold(config.voiceActivationThreshold + delta);
    }

    /**
     * Voice activation threshold is kept within 0.005 to 0.5.
     */
    public void setVoiceActivationThreshold(double value) {
        config.voiceActivationThreshold = Math.max(0.005, Math.min(0.5, value));
        config.save();
        if (audio != null) {
            audio.setVoiceActivationThreshold(config.voiceActivationThreshold);
        }
    }

    /**
     * Rows for the per-player screen: loaded players other than the local one that the connection
     * knows as voice peers or that are blocked. Rows are sorted by name ignoring case and returned
     * as an unmodifiable copy. The list is empty when no world, player, connection or room is
     * present.
     */
    public List<PlayerAudioControl> playerAudioControls() {
        Minecraft client = Minecraft.getInstance();
        VoiceConnection currentConnection = connection;
        if (client.level == null || client.player == null
                || currentConnection == null || activeRoomId == null) return List.of();
        List<PlayerAudioControl> controls = new ArrayList<>();
        for (AbstractClientPlayer player : client.level.players()) {
            if (player == client.player) continue;
            String peerId = Identity.peerId(activeRoomId, player.getUUID());
            VoiceConnection.PeerVoiceState state = currentConnection.peerState(peerId);
            boolean blocked = isBlocked(player.getUUID());
            if (state == null && !blocked) continue;
            controls.add(new PlayerAudioControl(
                    player.getUUID(), player.getName().getString(),
                    config.playerVolumes.getOrDefault(player.getUUID().toString(), 1.0),
                    state != null && state.transmitting(),
                    state != null && state.deafened(),
                    blocked));
        }
        controls.sort((left, right) -> left.name().compareToIgnoreCase(right.name()));
        return List.copyOf(controls);
    }

    /**
     * Blocked players cannot have their volume changed until they are unblocked.
     */
    public void adjustPlayerVolume(UUID playerUuid, double delta) {
        if (isBlocked(playerUuid)) return;
        String key = playerUuid.toString();
        setPlayerVolume(playerUuid, config.playerVolumes.getOrDefault(key, 1.0) + delta);
    }

    public void setPlayerVolume(UUID playerUuid, double value) {
        if (isBlocked(playerUuid)) return;
        String key = playerUuid.toString();
        double volume = Math.max(0.0, Math.min(2.0, value));
        // A volume within 0.001 of 1.0 removes the entry, so the default stays implicit in the
        // saved config.
        if (Math.abs(volume - 1.0) < 0.001) config.playerVolumes.remove(key);
        else config.playerVolumes.put(key, volume);
        config.save();
        if (audio != null && activeRoomId != null) {
            audio.setSpeakerVolume(Identity.peerId(activeRoomId, playerUuid), volume);
        }
    }

    /**
     * Blocked ids are stored lower-case; Set.remove returns true when the id was present, which
     * means this call unblocks.
     */
    public void togglePlayerBlocked(UUID playerUuid) {
        String key = playerUuid.toString().toLowerCase();
        boolean blocked;
        if (config.blockedPlayers.remove(key)) blocked = false;
        else {
            config.blockedPlayers.add(key);
            blocked = true;
        }
        config.save();
        // Forces a presence send on the next tick so the relay sees the roster without the newly
        // blocked player.
        nextPresenceNanos = 0;
        if (audio != null && activeRoomId != null) {
            double volume = blocked ? 0
                    : config.playerVolumes.getOrDefault(key, 1.0);
            audio.setSpeakerVolume(Identity.peerId(activeRoomId, playerUuid), volume);
        }
        show(blocked ? "Player blocked" : "Player unblocked");
    }

    /**
     * Clearing activeContext makes the next tick connect even if a room was already selected; the
     * update check starts here because it was skipped at start-up.
     */
    public void acceptPrivacyNotice() {
        config.privacyNoticeVersion = PRIVACY_NOTICE_VERSION;
        config.privacyAccepted = true;
        config.enabled = true;
        config.save();
        activeContext = null;
        startUpdateCheck();
    }

    /**
     * Records the notice version so the prompt does not return, and turns voice off; the tick
     * would also keep disconnecting while disabled.
     */
    public void declinePrivacyNotice() {
        config.privacyNoticeVersion = PRIVACY_NOTICE_VERSION;
        config.privacyAccepted = false;
        config.enabled = false;
        config.save();
        disconnect();
    }

    /**
     * Ids are compared lower-case to match how togglePlayerBlocked stores them.
     */
    private boolean isBlocked(UUID playerUuid) {
        return config.blockedPlayers.contains(
                playerUuid.toString().toLowerCase());
    }

    private void startUpdateCheck() {
        AutoUpdater.checkInBackground(this::show);
    }

    /**
     * Only raises the flag; onEndTick does the teardown on the tick thread, no more than once per
     * 2 s.
     */
    public void reconnectNow() {
        reconnectRequested = true;
    }

    /**
     * Draws the microphone pill only while deafened, muted, testing or transmitting. The lobby
     * badge is drawn whenever the connection is open.
     */
    private void renderMicrophoneHud(GuiGraphicsExtractor graphics, DeltaTracker ignored) {
        Minecraft client = Minecraft.getInstance();
        AudioEngine currentAudio = audio;
        VoiceConnection currentConnection = connection;
        if (client.player == null) return;
        if (currentAudio == null) return;

        // Test mode needs an on-screen microphone meter even while silent.
        if (currentAudio.isDeafened() || currentAudio.isMicrophoneMuted()
                || currentAudio.isMicrophoneTest() || currentAudio.isTransmitting()) {
            renderSelfMicrophonePill(graphics, client, currentAudio);
        }
        renderLobbyPresenceBadge(graphics, client, currentConnection);
    }

    /**
     * Bottom-left status pill, 120×20 pixels, placed 8 pixels from the left edge and 10 above the
     * bottom.
     */
    private void renderSelfMicrophonePill(GuiGraphicsExtractor graphics,
            Minecraft client, AudioEngine currentAudio) {
        boolean deafened = currentAudio.isDeafened();
        boolean microphoneMuted = currentAudio.isMicrophoneMuted();
        // Label priority: deafened, then microphone test, then muted, then live.
        String label = deafened
                ? "DEAFENED"
                : currentAudio.isMicrophoneTest()
                        ? "MIC TEST"
                        : microphoneMuted ? "MIC MUTED" : "MIC LIVE";
        // One colour for deafened, one for muted, and one for every other state, including the
        // test.
        int color = deafened
                ? 0xFFE06060
                : microphoneMuted
                        ? 0xFFE09055
                        : 0xFF55CC88;

        int width = 120;
        int height = 20;
        int x = 8;
        int y = graphics.guiHeight() - height - 10;
        graphics.fill(x, y, x + width, y + height, 0xB80E0E0E);
        // The top edge takes the state colour only when deafened; otherwise it uses the meter
        // colour.
        graphics.fill(x, y, x + width, y + 1, deafened ? color : 0xFFC06030);
        drawMicrophoneGlyph(graphics, x + 4, y + 3, color,
                deafened || microphoneMuted);
        graphics.text(client.font, Component.literal(label), x + 17, y + 5, color, false);

        // The level bar is hidden while deafened, and while muted unless the test is running.
        if (!deafened && (!microphoneMuted || currentAudio.isMicrophoneTest())) {
            int barX = x + 4;
            int barY = y + height - 4;
            int barW = width - 8;
            graphics.fill(barX, barY, barX + barW, barY + 2, 0xFF090909);
            // The level is clamped to 1 and scaled to the 112-pixel bar; for example 0.5 fills 56
            // pixels.
            int fill = (int) Math.round(Math.min(1.0, currentAudio.microphoneLevel()) * barW);
            if (fill > 0) graphics.fill(barX, barY, barX + fill, barY + 2, 0xFFC06030);
        }
    }

    /**
     * Bottom-right badge with the lobby peer count, sized from the text width plus 28 pixels for
     * the icon and padding, and dimmed when the count is zero.
     */
    private void renderLobbyPresenceBadge(GuiGraphicsExtractor graphics,
            Minecraft client, VoiceConnection currentConnection) {
        if (currentConnection == null || !currentConnection.isOpen()) return;
        int count = currentConnection.lobbyPeerCount();
        String label = "NSSVC  " + count;
        int width = client.font.width(label) + 28;
        int height = 18;
        int x = graphics.guiWidth() - width - 8;
        int y = graphics.guiHeight() - height - 10;
        boolean populated = count > 0;
        graphics.fill(x, y, x + width, y + height,
                populated ? 0xB80E0E0E : 0x800E0E0E);
        graphics.fill(x, y, x + width, y + 1, 0xFF2A2A2A);
        int color = populated ? 0xFF55CC88 : 0xFF777777;
        // A 6×6 square with 2×2 nubs on both sides forms the icon.
        graphics.fill(x + 7, y + 6, x + 13, y + 12, color);
        graphics.fill(x + 5, y + 8, x + 7, y + 10, color);
        graphics.fill(x + 13, y + 8, x + 15, y + 10, color);
        graphics.text(client.font, Component.literal(label), x + 21, y + 5,
                populated ? 0xFFD8D8D8 : 0xFF777777, false);
    }

    /**
     * Static lookup for a player's voice icon through the live instance. It returns null when
     * icons are off, no connection or room exists, or the player is not a known voice peer.
     */
    public static Component playerMicIndicator(UUID playerUuid) {
        SkyVoiceClient current = instance;
        if (current == null || current.connection == null || current.activeRoomId == null
                || !current.config.showPlayerMicIcons) return null;
        String peerId = Identity.peerId(current.activeRoomId, playerUuid);
        VoiceConnection.PeerVoiceState state = current.connection.peerState(peerId);
        if (state == null) return null;
        // Deafened takes priority over transmitting; an idle peer gets the hollow mark.
        String icon = state.deafened() ? " ⊘" : state.transmitting() ? " ●" : " ○";
        int color = state.deafened() ? 0xE06060 : state.transmitting() ? 0x55CC88 : 0x888888;
        return Component.literal(icon).withStyle(style -> style.withColor(color));
    }

    /**
     * Draws a small microphone from five rectangles: capsule, two arms, base and stem.
     */
    private void drawMicrophoneGlyph(GuiGraphicsExtractor graphics,
            int x, int y, int color, boolean slashed) {
        graphics.fill(x + 1, y, x + 5, y + 7, color);
        graphics.fill(x, y + 5, x + 1, y + 9, color);
        graphics.fill(x + 5, y + 5, x + 6, y + 9, color);
        graphics.fill(x + 1, y + 9, x + 5, y + 10, color);
        graphics.fill(x + 2, y + 10, x + 4, y + 12, color);
        // The slash is nine one-pixel steps running down and to the right from just left of the
        // glyph.
        if (slashed) {
            for (int slash = 0; slash < 9; slash++) {
                graphics.fill(x - 1 + slash, y + slash, x + slash, y + slash + 1, 0xFFFF7777);
            }
        }
    }

    /**
     * Synchronized because the shutdown hook calls it as well as the tick and UI paths. Both
     * fields are nulled before anything is closed, so later reads see no engine rather than a
     * closing one; audio is closed before the connection.
     */
    private synchronized void disconnect() {
        AudioEngine oldAudio = audio;
        VoiceConnection oldConnection = connection;
        audio = null;
        connection = null;
        if (oldAudio != null) oldAudio.close();
        if (oldConnection != null) oldConnection.close();
    }

    /**
     * Flat snapshot built by diagnostics(), covering live counters, engine state and saved
     * settings.
     */
    public record Diagnostics(boolean enabled, String connectionState, int peerCount,
                              String serverLabel, long sentPackets, long droppedPackets,
                              long failedPackets, long receivedPackets,
                              long concealedFrames, long gapConcealedFrames,
                              long starvedConcealedFrames, long fecRecoveredFrames,
                              long sequenceResyncs, long bufferUnderruns,
                              long decodeFailures, long playbackUnderruns,
                              boolean transmitting, boolean deafened,
                              boolean microphoneMuted, double microphoneLevel,
                              double outputLevel, int activeSpeakers,
                              double acousticOcclusion, int acousticWaterState,
                              boolean acousticPropagated,
                              double microphoneGain, double outputVolume,
                              double proximityDistance, double voiceActivationThreshold,
                              String microphoneDevice, String transmissionMode,
                              boolean directionalAudio, boolean wallMuffling, boolean waterMuffling,
                              boolean noiseSuppression, String noiseSuppressionMode,
                              boolean automaticGainControl,
                              boolean microphoneTest, boolean showPlayerMicIcons,
                              String relayHost, String updateStatus) {
    }

    /**
     * One row of playerAudioControls(): saved volume, live voice flags and block state for a
     * player.
     */
    public record PlayerAudioControl(UUID uuid, String name, double volume,
                                     boolean transmitting, boolean deafened,
                                     boolean blocked) {
    }
}
