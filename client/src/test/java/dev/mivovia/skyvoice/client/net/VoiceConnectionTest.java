/*
 * Runs VoiceConnection against an in-process VoiceRelay. Every test connection joins the same
 * room, uses a session service that only records the server id, and gets an AudioEngine attached.
 * The tests cover shard choice, room membership, relayed voice state, audio forwarded only to
 * peers that list the sender as visible, the sent and dropped counters, and the failed state after
 * a refused session check. Connections are closed before the relay stops.
 */
package dev.mivovia.skyvoice.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import dev.mivovia.skyvoice.client.audio.AudioEngine;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.relay.VoiceRelay;

class VoiceConnectionTest {
    private static final String ROOM = Identity.roomId("play.example.net", "");
    private static final UUID ALEX = UUID.randomUUID();
    private static final UUID STEVE = UUID.randomUUID();
    private static final VoiceConnection.PeerPosition HERE = new VoiceConnection.PeerPosition(1F, 65F, 2F);

    /**
     * Written by the session callback while the test thread reads its size, so it uses a
     * thread-safe list.
     */
    private final List<String> joinedServers = new CopyOnWriteArrayList<>();
    private final List<VoiceConnection> connections = new ArrayList<>();
    private VoiceRelay relay;

    @BeforeEach
    void startRelay() throws InterruptedException {
        // Port 0 binds any free port, which connect reads back through getPort.
        this.relay = VoiceRelay.start(0);
    }

    @AfterEach
    void stop() throws InterruptedException {
        this.connections.forEach(VoiceConnection::close);
        this.relay.stop();
    }

    /**
     * The peer id is derived from ROOM and the player, so tests rebuild other players' peer ids
     * the same way.
     */
    private VoiceConnection connect(final UUID player, final MinecraftSessionService sessionService) {
        final VoiceConnection connection = new VoiceConnection(URI.create("ws://127.0.0.1:" + this.relay.getPort()),
                List.of(), Set.of(), ROOM, Identity.peerId(ROOM, player), "proximity", "Player", player, "token",
                sessionService, message -> { });
        connection.attachAudio(new AudioEngine(connection, false, "", "push_to_talk", false, false, 0.035,
                false, false, 1, 1, 48));
        this.connections.add(connection);
        return connection;
    }

    private VoiceConnection connect(final UUID player) {
        return this.connect(player, (profile, token, serverId) -> this.joinedServers.add(serverId));
    }

    /**
     * Polls every 50 ms, up to 100 times (about five seconds), then asserts once more so a timeout
     * fails with the given message.
     */
    private static void await(final BooleanSupplier condition, final String what) throws InterruptedException {
        for (int attempt = 0; attempt < 100 && !condition.getAsBoolean(); attempt++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void everyMemberOfARoomPicksTheSameShard() {
        final URI relayUri = URI.create("wss://relay.example");
        final List<URI> shards = List.of(URI.create("wss://a.example"), URI.create("wss://b.example"),
                URI.create("wss://c.example"));
        // With no shards, the relay URI itself is chosen.
        assertEquals(relayUri, VoiceConnection.chooseRelay(relayUri, List.of(), ROOM));
        // Only the room counts, not the order of the shard list.
        assertEquals(VoiceConnection.chooseRelay(relayUri, shards, ROOM),
                VoiceConnection.chooseRelay(relayUri, shards.reversed(), ROOM));
        // Rooms spread over the shards.
        final Set<URI> used = new java.util.HashSet<>();
        // Thirty room names over three shards must reach all three, so the choice spreads rooms
        // instead of pinning one shard.
        for (int room = 0; room < 30; room++) {
            used.add(VoiceConnection.chooseRelay(relayUri, shards, "room" + room));
        }
        assertEquals(Set.copyOf(shards), used);
    }

    @Test
    void peersJoinOneRoomSeeStatesAndReceiveAudioOnlyWhileVisible() throws InterruptedException {
        final VoiceConnection alex = this.connect(ALEX);
        final VoiceConnection steve = this.connect(STEVE);
        final String alexPeer = Identity.peerId(ROOM, ALEX);
        final String stevePeer = Identity.peerId(ROOM, STEVE);
        // Steve's count of one peer means Alex has joined the same room.
        await(() -> alex.isOpen() && steve.isOpen() && steve.peerCount() == 1, "both connected");
        assertEquals("Connected", alex.state());
        // Each connection called joinServer once.
        assertEquals(2, this.joinedServers.size());
        assertNull(alex.peerState("nobody"));

        alex.sendVoiceState(true, false);
        await(() -> new VoiceConnection.PeerVoiceState(true, false).equals(steve.peerState(alexPeer)), "state");
        // The last argument is the set of peers Alex lists as visible; Alex's lobby count of one
        // then shows Steve's roster entry arrived.
        alex.sendPresence(0, 64, 0, "minecraft:overworld", Map.of(stevePeer, HERE), Set.of(stevePeer));
        await(() -> alex.lobbyPeerCount() == 1, "Steve is in Alex's roster");

        // Steve does not list Alex as visible yet: the relay does not forward Alex's audio.
        steve.refreshLocalPeers(Map.of(alexPeer, HERE));
        // Sent while Steve does not list Alex; the 300 ms wait shows nothing was forwarded.
        alex.sendAudio(new byte[] {1, 2, 3});
        Thread.sleep(300);
        assertEquals(0, steve.receivedAudioPackets());
        // Steve now lists Alex as visible, so all five following packets must arrive.
        steve.sendPresence(1, 64, 2, "minecraft:overworld", Map.of(alexPeer, HERE), Set.of(alexPeer));
        Thread.sleep(300);
        for (int packet = 0; packet < 5; packet++) {
            alex.sendAudio(new byte[] {1, 2, 3});
            Thread.sleep(20);
        }
        await(() -> steve.receivedAudioPackets() == 5, "audio forwarded");
        // The blocked packet plus the five make six, each counted either as sent or as dropped.
        assertEquals(6, alex.sentAudioPackets() + alex.droppedAudioPackets());

        alex.close();
        // A second close must not throw, and the state stays Closed.
        alex.close();
        assertEquals("Closed", alex.state());
        await(() -> steve.peerCount() == 0, "Alex left the room");
        final long dropped = alex.droppedAudioPackets();
        // Audio sent after close is counted as dropped.
        alex.sendAudio(new byte[] {1});
        assertEquals(dropped + 1, alex.droppedAudioPackets());
    }

    @Test
    void aRefusedSessionCheckFailsTheLink() throws InterruptedException {
        // An AuthenticationException from joinServer puts the connection in the state Failed:
        // followed by the exception message.
        final VoiceConnection refused = this.connect(ALEX, (profile, token, serverId) -> {
            throw new AuthenticationException("Invalid session");
        });
        await(() -> refused.state().startsWith("Failed"), "failed");
        assertEquals("Failed: Invalid session", refused.state());
    }
}
