package dev.mivovia.skyvoice.client.net;

import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public final class Identity
{
    private Identity()
    {
    }

    /**
     * Returns the v1 salted SHA-256 room identifier.
     *
     * @param serverAddress server address, normalised before hashing; null or blank means singleplayer
     * @param roomOverride group code; null or blank uses the server address
     */
    public static String roomId(final String serverAddress, final String roomOverride)
    {
        final String source;
        if (roomOverride == null || roomOverride.isBlank())
        {
            source = "server:" + normalizeServerAddress(serverAddress);
        }
        else
        {
            source = "group:" + roomOverride.strip();
        }
        return sha256Hex("skyvoice-room-v1\u0000" + source);
    }

    public static String peerId(final String roomId, final UUID playerId)
    {
        return sha256Hex("skyvoice-peer-v1\u0000" + roomId + "\u0000" + playerId);
    }

    /**
     * Extracts the host UUID from an Essential SPS address.
     */
    public static Optional<UUID> essentialWorldHost(final String serverAddress)
    {
        if (serverAddress == null)
        {
            return Optional.empty();
        }
        String value = serverAddress.strip().toLowerCase(Locale.ROOT);
        final int portSeparator = value.lastIndexOf(':');
        if (portSeparator > 0 && value.indexOf(':') == portSeparator)
        {
            value = value.substring(0, portSeparator);
        }
        final String suffix = ".essential-sps";
        if (!value.endsWith(suffix))
        {
            return Optional.empty();
        }
        try
        {
            return Optional.of(UUID.fromString(value.substring(0, value.length() - suffix.length())));
        }
        catch (final IllegalArgumentException ignored)
        {
            return Optional.empty();
        }
    }

    /**
     * Validates the configured WebSocket relay URL. Cleartext is permitted only for local or
     * private-network relays.
     */
    public static URI relayUri(final String configured)
    {
        String value = configured.strip();
        if (!value.contains("://"))
        {
            value = "wss://" + value;
        }
        final URI uri = URI.create(value);
        final String scheme = uri.getScheme();
        if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme))
        {
            throw new IllegalArgumentException("Relay URL must begin with ws:// or wss://");
        }
        if (uri.getHost() == null || uri.getUserInfo() != null)
        {
            throw new IllegalArgumentException("Relay URL must contain a valid host");
        }
        if ("ws".equalsIgnoreCase(scheme) && !isPrivateHost(uri.getHost()))
        {
            throw new IllegalArgumentException("Public voice relays must use encrypted wss://");
        }
        return uri;
    }

    private static boolean isPrivateHost(final String host)
    {
        String value = host.toLowerCase(Locale.ROOT);
        // URI.getHost() keeps the brackets around IPv6 literals.
        if (value.length() > 1 && value.startsWith("[") && value.endsWith("]"))
        {
            value = value.substring(1, value.length() - 1);
        }
        if ("localhost".equals(value) || "::1".equals(value)
            || value.startsWith("10.") || value.startsWith("192.168."))
        {
            return true;
        }
        if ((value.contains(":") && (value.startsWith("fc") || value.startsWith("fd")))
            || value.startsWith("fe80:"))
        {
            return true;
        }
        final String[] parts = value.split("\\.");
        if (parts.length != 4)
        {
            return false;
        }
        try
        {
            final int first = Integer.parseInt(parts[0]);
            final int second = Integer.parseInt(parts[1]);
            return first == 127 || (first == 172 && second >= 16 && second <= 31)
                || (first == 169 && second == 254);
        }
        catch (final NumberFormatException ignored)
        {
            return false;
        }
    }

    public static String normalizeServerAddress(final String value)
    {
        if (value == null || value.isBlank())
        {
            return "singleplayer";
        }
        String result = value.strip().toLowerCase(Locale.ROOT);
        final int colon = result.lastIndexOf(':');
        if (colon > 0 && result.indexOf(':') == colon)
        {
            final String port = result.substring(colon + 1);
            if ("25565".equals(port))
            {
                result = result.substring(0, colon);
            }
        }
        try
        {
            result = IDN.toASCII(result);
        }
        catch (final IllegalArgumentException ignored)
        {
            // Keep the unconverted address.
        }
        while (result.endsWith("."))
        {
            result = result.substring(0, result.length() - 1);
        }
        if ("hypixel.net".equals(result) || result.endsWith(".hypixel.net"))
        {
            return "hypixel.net";
        }
        return result;
    }

    private static String sha256Hex(final String value)
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        }
        catch (final NoSuchAlgorithmException impossible)
        {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
