package dev.mivovia.skyvoice.client.net;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import dev.mivovia.skyvoice.client.audio.AudioEngine;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class VoiceConnection implements AutoCloseable
{
    public VoiceConnection(final URI relayUri, final List<URI> relayShardUris, final Set<String> initialRoster,
        final String roomId, final String peerId, final String mode, final String playerName, final UUID profileId,
        final String accessToken, final MinecraftSessionService sessionService, final Consumer<String> status)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void attachAudio(final AudioEngine audio) { throw new UnsupportedOperationException("TODO"); }
    public boolean isOpen() { throw new UnsupportedOperationException("TODO"); }
    public String state() { throw new UnsupportedOperationException("TODO"); }
    public void sendVoiceState(final boolean transmitting, final boolean deafened) { throw new UnsupportedOperationException("TODO"); }
    public void refreshLocalPeers(final Map<String, PeerPosition> peers) { throw new UnsupportedOperationException("TODO"); }
    public void sendPresence(final double x, final double y, final double z, final String dimension, final Map<String, PeerPosition> visible, final Set<String> roster) { throw new UnsupportedOperationException("TODO"); }
    public void sendAudio(final byte[] opus) { throw new UnsupportedOperationException("TODO"); }
    public PeerVoiceState peerState(final String peerId) { throw new UnsupportedOperationException("TODO"); }
    public int peerCount() { throw new UnsupportedOperationException("TODO"); }
    public int lobbyPeerCount() { throw new UnsupportedOperationException("TODO"); }
    public long sentAudioPackets() { throw new UnsupportedOperationException("TODO"); }
    public long droppedAudioPackets() { throw new UnsupportedOperationException("TODO"); }
    public long failedAudioPackets() { throw new UnsupportedOperationException("TODO"); }
    public long receivedAudioPackets() { throw new UnsupportedOperationException("TODO"); }
    @Override
    public void close() { throw new UnsupportedOperationException("TODO"); }

    public record PeerPosition(float x, float y, float z) { }
    public record PeerVoiceState(boolean transmitting, boolean deafened) { }
}
