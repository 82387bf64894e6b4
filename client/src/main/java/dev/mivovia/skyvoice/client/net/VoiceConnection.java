package dev.mivovia.skyvoice.client.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import dev.mivovia.skyvoice.client.audio.AudioEngine;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One WebSocket link to the voice relay for one room: the hello/challenge/join/welcome handshake,
 * JSON state and presence messages, and binary Opus audio in both directions.
 */
public final class VoiceConnection implements AutoCloseable
{
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final int PEER_ID_LENGTH = 64;
    /** Audio packet numbers, shared by all links so they keep moving forward across reconnects. */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final URI relay;
    private final String roomId;
    private final String peerId;
    private final String mode;
    private final String playerName;
    private final UUID profileId;
    private final String accessToken;
    private final MinecraftSessionService sessionService;
    private final Consumer<String> status;
    private final AtomicBoolean closeSent = new AtomicBoolean();
    private final AtomicLong sentAudio = new AtomicLong();
    private final AtomicLong droppedAudio = new AtomicLong();
    private final AtomicLong failedAudio = new AtomicLong();
    private final AtomicLong receivedAudio = new AtomicLong();
    private volatile WebSocket socket;
    private volatile String state = "Connecting";
    private volatile AudioEngine audio;
    private volatile Map<String, PeerPosition> localPeers = Map.of();
    private volatile Map<String, PeerVoiceState> peers = Map.of();
    private volatile Set<String> roster = Set.of();
    private PeerVoiceState sentState;
    /** The last text or binary send; the JDK socket takes a new one only after it completes. Guarded by this. */
    private CompletableFuture<WebSocket> lastSend = CompletableFuture.completedFuture(null);

    public VoiceConnection(final URI relayUri, final List<URI> relayShardUris, final Set<String> initialRoster,
        final String roomId, final String peerId, final String mode, final String playerName, final UUID profileId,
        final String accessToken, final MinecraftSessionService sessionService, final Consumer<String> status)
    {
        this.relay = chooseRelay(relayUri, relayShardUris, roomId);
        this.roster = Set.copyOf(initialRoster);
        this.roomId = roomId;
        this.peerId = peerId;
        this.mode = mode;
        this.playerName = playerName;
        this.profileId = profileId;
        this.accessToken = accessToken;
        this.sessionService = sessionService;
        this.status = status;
        HTTP.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(this.relay, new Link())
            .whenComplete((ignored, error) ->
            {
                if (error != null)
                {
                    this.fail(reason(error));
                }
            });
    }

    /**
     * Picks the relay for a room: {@code relayUri} without shards, otherwise the shard with the
     * highest SHA-256 rendezvous score keyed on the room id, so every member of one room picks the
     * same shard whatever the order in which they connect.
     */
    static URI chooseRelay(final URI relayUri, final List<URI> shardUris, final String roomId)
    {
        if (shardUris.isEmpty())
        {
            return relayUri;
        }
        URI best = null;
        byte[] bestScore = null;
        for (final URI shard : shardUris)
        {
            final byte[] score = sha256(roomId + "\u0000" + shard);
            if (bestScore == null || Arrays.compareUnsigned(score, bestScore) > 0)
            {
                best = shard;
                bestScore = score;
            }
        }
        return best;
    }

    public void attachAudio(final AudioEngine audio)
    {
        this.audio = audio;
    }

    public boolean isOpen()
    {
        return "Connected".equals(this.state);
    }

    public String state()
    {
        return this.state;
    }

    public void sendVoiceState(final boolean transmitting, final boolean deafened)
    {
        final PeerVoiceState next = new PeerVoiceState(transmitting, deafened);
        if (!this.isOpen() || next.equals(this.sentState))
        {
            return;
        }
        this.sentState = next;
        final JsonObject message = message("state");
        message.addProperty("transmitting", transmitting);
        message.addProperty("deafened", deafened);
        this.sendText(message);
    }

    public void refreshLocalPeers(final Map<String, PeerPosition> peers)
    {
        this.localPeers = Map.copyOf(peers);
    }

    public void sendPresence(final double x, final double y, final double z, final String dimension,
        final Map<String, PeerPosition> visible, final Set<String> roster)
    {
        this.roster = Set.copyOf(roster);
        if (!this.isOpen())
        {
            return;
        }
        final JsonObject message = message("presence");
        message.addProperty("x", x);
        message.addProperty("y", y);
        message.addProperty("z", z);
        message.addProperty("dimension", dimension);
        message.add("visible", array(visible.keySet()));
        message.add("roster", array(roster));
        this.sendText(message);
    }

    public void sendAudio(final byte[] opus)
    {
        final int number = SEQUENCE.getAndIncrement();
        final CompletableFuture<WebSocket> send;
        synchronized (this)
        {
            if (!this.isOpen() || !this.lastSend.isDone())
            {
                this.droppedAudio.incrementAndGet();
                return;
            }
            send = this.socket.sendBinary(ByteBuffer.allocate(4 + opus.length).putInt(number).put(opus).flip(), true);
            this.lastSend = send;
        }
        this.sentAudio.incrementAndGet();
        send.whenComplete((ignored, error) ->
        {
            if (error != null)
            {
                this.failedAudio.incrementAndGet();
            }
        });
    }

    public PeerVoiceState peerState(final String peerId)
    {
        return this.peers.get(peerId);
    }

    public int peerCount()
    {
        return this.peers.size();
    }

    public int lobbyPeerCount()
    {
        final Set<String> lobby = this.roster;
        return (int) this.peers.keySet().stream().filter(lobby::contains).count();
    }

    public long sentAudioPackets()
    {
        return this.sentAudio.get();
    }

    public long droppedAudioPackets()
    {
        return this.droppedAudio.get();
    }

    public long failedAudioPackets()
    {
        return this.failedAudio.get();
    }

    public long receivedAudioPackets()
    {
        return this.receivedAudio.get();
    }

    @Override
    public void close()
    {
        this.end("Closed");
    }

    private void fail(final String reason)
    {
        if (this.end("Failed: " + reason))
        {
            this.status.accept("Voice relay failed: " + reason);
        }
    }

    /** Moves to a final state and sends the close frame once the socket exists. */
    private boolean end(final String finalState)
    {
        final boolean changed = this.moveTo(finalState);
        final WebSocket current = this.socket;
        if (current != null && this.closeSent.compareAndSet(false, true))
        {
            current.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }
        return changed;
    }

    /** Changes the state unless it is already final ("Closed" or "Failed: …"). */
    private synchronized boolean moveTo(final String next)
    {
        if ("Closed".equals(this.state) || this.state.startsWith("Failed"))
        {
            return false;
        }
        this.state = next;
        if ("Closed".equals(next) || next.startsWith("Failed"))
        {
            this.peers = Map.of();
        }
        return true;
    }

    /** Text messages are chained after the previous send, so none is refused while one is in flight. */
    private synchronized void sendText(final JsonObject message)
    {
        final WebSocket current = this.socket;
        if (current == null || this.closeSent.get())
        {
            return;
        }
        final String text = message.toString();
        this.lastSend = this.lastSend.exceptionally(ignored -> null).thenCompose(ignored -> current.sendText(text, true));
    }

    private void authenticate(final String serverId)
    {
        try
        {
            this.sessionService.joinServer(this.profileId, this.accessToken, serverId);
        }
        catch (final AuthenticationException | RuntimeException exception)
        {
            this.fail(reason(exception));
            return;
        }
        this.sendText(message("join"));
    }

    private void handleText(final String text)
    {
        final JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        switch (message.get("type").getAsString())
        {
            case "challenge" ->
            {
                final String serverId = message.get("serverId").getAsString();
                Thread.ofVirtual().name("NSSVC session join").start(() -> this.authenticate(serverId));
            }
            case "welcome" ->
            {
                if (this.moveTo("Connected"))
                {
                    this.status.accept("Voice connected to " + this.relay.getHost()
                        + (this.relay.getPort() < 0 ? "" : ":" + this.relay.getPort()));
                }
            }
            case "peers" ->
            {
                final Map<String, PeerVoiceState> next = new HashMap<>();
                for (final JsonElement element : message.getAsJsonArray("peers"))
                {
                    final JsonObject peer = element.getAsJsonObject();
                    final String id = peer.get("peer").getAsString();
                    if (!id.equals(this.peerId))
                    {
                        next.put(id, new PeerVoiceState(peer.get("transmitting").getAsBoolean(),
                            peer.get("deafened").getAsBoolean()));
                    }
                }
                if (this.isOpen())
                {
                    this.peers = Map.copyOf(next);
                }
            }
            default ->
            {
                // Unknown message types are ignored.
            }
        }
    }

    /** Binary audio: the 64-character sender peer id, the 4-byte big-endian sequence, the Opus packet. */
    private void handleAudio(final ByteBuffer packet)
    {
        if (packet.remaining() <= PEER_ID_LENGTH + 4)
        {
            return;
        }
        final byte[] sender = new byte[PEER_ID_LENGTH];
        packet.get(sender);
        final String senderId = new String(sender, StandardCharsets.US_ASCII);
        final int number = packet.getInt();
        final byte[] opus = new byte[packet.remaining()];
        packet.get(opus);
        this.receivedAudio.incrementAndGet();
        final PeerPosition position = this.localPeers.get(senderId);
        final AudioEngine engine = this.audio;
        if (position != null && engine != null)
        {
            engine.accept(senderId, position.x(), position.y(), position.z(), number, opus);
        }
    }

    private static JsonObject message(final String type)
    {
        final JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private static JsonArray array(final Collection<String> values)
    {
        final JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String reason(final Throwable error)
    {
        final Throwable cause = error instanceof CompletionException && error.getCause() != null
            ? error.getCause() : error;
        return cause.getMessage() == null || cause.getMessage().isBlank()
            ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    private static byte[] sha256(final String value)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        }
        catch (final NoSuchAlgorithmException impossible)
        {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Socket callbacks; the JDK delivers them one at a time, so the buffers need no lock. */
    private final class Link implements WebSocket.Listener
    {
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

        @Override
        public void onOpen(final WebSocket webSocket)
        {
            VoiceConnection.this.socket = webSocket;
            if (!VoiceConnection.this.moveTo("Authenticating"))
            {
                VoiceConnection.this.end("Closed");
                return;
            }
            final JsonObject hello = message("hello");
            hello.addProperty("room", VoiceConnection.this.roomId);
            hello.addProperty("peer", VoiceConnection.this.peerId);
            hello.addProperty("mode", VoiceConnection.this.mode);
            hello.addProperty("name", VoiceConnection.this.playerName);
            hello.addProperty("uuid", VoiceConnection.this.profileId.toString());
            VoiceConnection.this.sendText(hello);
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last)
        {
            this.text.append(data);
            if (last)
            {
                final String complete = this.text.toString();
                this.text.setLength(0);
                try
                {
                    VoiceConnection.this.handleText(complete);
                }
                catch (final RuntimeException ignored)
                {
                    // A malformed message is skipped.
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(final WebSocket webSocket, final ByteBuffer data, final boolean last)
        {
            final byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            this.binary.writeBytes(chunk);
            if (last)
            {
                VoiceConnection.this.handleAudio(ByteBuffer.wrap(this.binary.toByteArray()));
                this.binary.reset();
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason)
        {
            if (statusCode == WebSocket.NORMAL_CLOSURE)
            {
                VoiceConnection.this.end("Closed");
            }
            else
            {
                VoiceConnection.this.fail(reason.isBlank() ? "relay closed the link (" + statusCode + ")" : reason);
            }
            return null;
        }

        @Override
        public void onError(final WebSocket webSocket, final Throwable error)
        {
            VoiceConnection.this.fail(reason(error));
        }
    }

    public record PeerPosition(float x, float y, float z) { }
    public record PeerVoiceState(boolean transmitting, boolean deafened) { }
}
