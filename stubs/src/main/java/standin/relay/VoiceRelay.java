// Stands in for the voice relay server, which is not part of this repository: rooms by room id,
// the hello/challenge/join/welcome handshake (the join is accepted unchecked), peers lists, and
// audio forwarded to the room members whose latest presence lists the speaker as visible.
// Run: standin.relay.VoiceRelay <port> (listens on 127.0.0.1).
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class VoiceRelay extends WebSocketServer {
    private final Map<String, Map<WebSocket, Member>> rooms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startFailure;

    public VoiceRelay(final InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /**
     * Starts a relay on 127.0.0.1 and returns once it listens; port 0 picks a free port, which
     * getPort() then reports. Stop it with stop().
     */
    public static VoiceRelay start(final int port) throws InterruptedException {
        final VoiceRelay relay = new VoiceRelay(new InetSocketAddress("127.0.0.1", port));
        relay.start();
        relay.started.await();
        if (relay.startFailure != null) {
            throw new IllegalStateException("Voice relay could not start: " + relay.startFailure.getMessage(),
                    relay.startFailure);
        }
        return relay;
    }

    public static void main(final String[] args) throws InterruptedException {
        if (args.length != 1) {
            System.err.println("Usage: standin.relay.VoiceRelay <port>");
            System.exit(2);
        }
        final VoiceRelay relay = start(Integer.parseInt(args[0]));
        System.out.println("Voice relay stand-in listening on ws://127.0.0.1:" + relay.getPort());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
        // The client speaks first with hello.
    }

    @Override
    public void onMessage(final WebSocket conn, final String text) {
        final JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        final Member member = conn.getAttachment();
        synchronized (rooms) {
            switch (message.get("type").getAsString()) {
                case "hello" -> {
                    if (member != null) return;
                    final byte[] serverId = new byte[10];
                    random.nextBytes(serverId);
                    final Member hello = new Member(message.get("room").getAsString(),
                            message.get("peer").getAsString(), message.get("name").getAsString(),
                            HexFormat.of().formatHex(serverId));
                    conn.setAttachment(hello);
                    final JsonObject challenge = message("challenge");
                    challenge.addProperty("serverId", hello.serverId);
                    conn.send(challenge.toString());
                }
                case "join" -> {
                    if (member == null || member.joined) return;
                    member.joined = true;
                    final Map<WebSocket, Member> room = rooms.computeIfAbsent(member.room, ignored -> new HashMap<>());
                    room.put(conn, member);
                    conn.send(message("welcome").toString());
                    System.out.println("join  " + describe(member) + ", " + room.size() + " in room");
                    sendPeers(room);
                }
                case "state" -> {
                    if (member == null || !member.joined) return;
                    final boolean transmitting = message.get("transmitting").getAsBoolean();
                    final boolean deafened = message.get("deafened").getAsBoolean();
                    if (transmitting == member.transmitting && deafened == member.deafened) return;
                    member.transmitting = transmitting;
                    member.deafened = deafened;
                    sendPeers(rooms.get(member.room));
                }
                case "presence" -> {
                    if (member == null) return;
                    final Set<String> visible = new HashSet<>();
                    for (final JsonElement peer : message.getAsJsonArray("visible")) visible.add(peer.getAsString());
                    member.visible = visible;
                }
                default -> {
                }
            }
        }
    }

    /** Audio in: 4-byte sequence + Opus; out: the 64-character sender peer id in front of it. */
    @Override
    public void onMessage(final WebSocket conn, final ByteBuffer audio) {
        final Member speaker = conn.getAttachment();
        synchronized (rooms) {
            if (speaker == null || !speaker.joined) return;
            final byte[] peer = speaker.peer.getBytes(StandardCharsets.US_ASCII);
            final byte[] packet = new byte[peer.length + audio.remaining()];
            System.arraycopy(peer, 0, packet, 0, peer.length);
            audio.get(packet, peer.length, audio.remaining());
            rooms.get(speaker.room).forEach((listener, member) -> {
                if (listener != conn && listener.isOpen() && member.visible.contains(speaker.peer)) listener.send(packet);
            });
        }
    }

    @Override
    public void onClose(final WebSocket conn, final int code, final String reason, final boolean remote) {
        final Member member = conn.getAttachment();
        synchronized (rooms) {
            if (member == null || !member.joined) return;
            final Map<WebSocket, Member> room = rooms.get(member.room);
            room.remove(conn);
            member.joined = false;
            System.out.println("leave " + describe(member) + ", " + room.size() + " in room");
            if (room.isEmpty()) rooms.remove(member.room);
            else sendPeers(room);
        }
    }

    @Override
    public void onError(final WebSocket conn, final Exception error) {
        if (conn == null) {
            startFailure = error;
            started.countDown();
        }
        System.err.println("Voice relay error: " + error);
    }

    /** Sends every member the others in its room. */
    private static void sendPeers(final Map<WebSocket, Member> room) {
        room.forEach((recipient, self) -> {
            final JsonArray peers = new JsonArray();
            for (final Member other : room.values()) {
                if (other.peer.equals(self.peer)) continue;
                final JsonObject entry = new JsonObject();
                entry.addProperty("peer", other.peer);
                entry.addProperty("transmitting", other.transmitting);
                entry.addProperty("deafened", other.deafened);
                peers.add(entry);
            }
            final JsonObject message = message("peers");
            message.add("peers", peers);
            if (recipient.isOpen()) recipient.send(message.toString());
        });
    }

    private static JsonObject message(final String type) {
        final JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private static String describe(final Member member) {
        return member.name + " (peer " + member.peer.substring(0, Math.min(8, member.peer.length()))
                + ") room " + member.room.substring(0, Math.min(8, member.room.length()));
    }

    private static final class Member {
        final String room;
        final String peer;
        final String name;
        final String serverId;
        boolean joined;
        boolean transmitting;
        boolean deafened;
        Set<String> visible = Set.of();

        Member(final String room, final String peer, final String name, final String serverId) {
            this.room = room;
            this.peer = peer;
            this.name = name;
            this.serverId = serverId;
        }
    }
}
