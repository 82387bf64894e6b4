/*
 * Tests Identity's pure functions. These are the room id, a 64-character lowercase hex string from
 * the normalised address and a second argument, and the peer id made from room and player. Also
 * tested are address normalisation, which relay URLs are accepted, and reading a host UUID from a
 * shared-world address.
 */
package dev.mivovia.skyvoice.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IdentityTest {
    private static final UUID PLAYER = UUID.fromString("11111111-2222-4333-8444-555555555555");

    @Test
    void roomAndPeerIdsAreStableHashesOfTheNormalisedAddress() {
        final String room = Identity.roomId("Play.Example.NET:25565", "");
        // Letter case, the default port 25565, a trailing dot, and null in place of the empty
        // second argument all yield the same room.
        assertEquals(room, Identity.roomId("play.example.net.", null));
        // Null and blank addresses give one room; the next test shows null normalises to
        // singleplayer.
        assertEquals(Identity.roomId(null, ""), Identity.roomId("  ", ""));
        assertNotEquals(room, Identity.roomId("play.example.net:25566", ""));
        // The second argument is part of the id, so a non-empty one gives a different room for the
        // same address.
        assertNotEquals(room, Identity.roomId("play.example.net", "play.example.net"));
        assertTrue(room.matches("[0-9a-f]{64}"));

        assertEquals(Identity.peerId(room, PLAYER), Identity.peerId(room, PLAYER));
        assertNotEquals(Identity.peerId(room, PLAYER), Identity.peerId(Identity.roomId("other", ""), PLAYER));
    }

    @Test
    void normalizesServerAddresses() {
        assertEquals("singleplayer", Identity.normalizeServerAddress(null));
        assertEquals("play.example.net", Identity.normalizeServerAddress(" PLAY.example.net:25565 "));
        assertEquals("play.example.net:25566", Identity.normalizeServerAddress("play.example.net:25566"));
        // The mc. subdomain of this host is dropped as well as the case being folded.
        assertEquals("hypixel.net", Identity.normalizeServerAddress("mc.Hypixel.net"));
        // Non-ASCII host names are converted to their punycode form.
        assertEquals("xn--bcher-kva.example", Identity.normalizeServerAddress("bücher.example"));
        // An IPv6 literal has several colons, so nothing is taken for a port.
        assertEquals("::1:25565", Identity.normalizeServerAddress("::1:25565"));
    }

    @Test
    void relayUrlsMustBeEncryptedUnlessTheHostIsPrivate() {
        // A bare host is given the wss scheme.
        assertEquals("wss://relay.example", Identity.relayUri("relay.example").toString());
        for (final String allowed : new String[] {"ws://127.0.0.1:8766", "ws://localhost", "ws://10.1.2.3",
                "ws://192.168.0.5", "ws://172.16.0.1", "ws://172.31.9.9", "ws://169.254.1.1", "ws://[::1]:9",
                "ws://[fd00::1]"}) {
            assertEquals(allowed, Identity.relayUri(allowed).toString());
        }
        // Also refused: plain http, user info before the host, and a URL with no host.
        for (final String refused : new String[] {"ws://relay.example", "ws://172.32.0.1",
                "http://relay.example", "wss://user@relay.example", "wss://"}) {
            assertThrows(IllegalArgumentException.class, () -> Identity.relayUri(refused), refused);
        }
    }

    @Test
    void readsTheEssentialHostFromSharedWorldAddresses() {
        final String host = "aaaaaaaa-bbbb-4ccc-8ddd-eeeeeeeeeeee";
        // The UUID comes from the label before the .essential-sps suffix; UUID and suffix are read
        // case-insensitively, and a trailing port is ignored.
        assertEquals(Optional.of(UUID.fromString(host)), Identity.essentialWorldHost(host + ".essential-sps"));
        assertEquals(Optional.of(UUID.fromString(host)), Identity.essentialWorldHost(host.toUpperCase() + ".ESSENTIAL-SPS:25565"));
        assertEquals(Optional.empty(), Identity.essentialWorldHost("not-a-uuid.essential-sps"));
        assertEquals(Optional.empty(), Identity.essentialWorldHost("play.example.net"));
        assertEquals(Optional.empty(), Identity.essentialWorldHost(null));
    }
}
