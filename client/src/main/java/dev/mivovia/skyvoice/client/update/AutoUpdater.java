/*
 * Checks signed update manifests for a newer build of the running mod JAR, downloads and verifies
 * it, and hands the file swap to a separate Java process that runs after the game exits.
 * checkInBackground starts at most one check, on a virtual thread. That check tries each manifest
 * endpoint in turn, verifies an Ed25519 signature over the payload and validates every field
 * before publishing an AvailableUpdate. installInBackground takes that update, downloads it to a
 * temp file beside the current JAR and checks its size and SHA-256. It then launches
 * UpdateInstaller from a one-class temp JAR, passing this process's PID. The volatile status,
 * availableUpdate and ignored fields carry results between the worker threads and callers.
 */
package dev.mivovia.skyvoice.client.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class AutoUpdater {
    /**
     * Endpoints are tried in list order, and the first one that returns a signed answer ends the
     * search, even when that answer is "no matching entry".
     */
    private static final List<URI> MANIFEST_URIS = List.of(
            URI.create("https://mirror-one.example/updates/manifest-v2.json"),
            URI.create("https://mirror-two.example/updates/manifest-v2.json"));
    /**
     * A download URI's host must equal one of these exactly; the host is lowercased before lookup,
     * so these entries must be lowercase.
     */
    private static final Set<String> UPDATE_HOSTS = Set.of("mirror-two.example", "mirror-one.example");
    /**
     * Base64 X.509 encoding of the Ed25519 public key that manifest payload signatures are checked
     * against; it is decoded again on every verification.
     */
    private static final String UPDATE_PUBLIC_KEY =
            "MCowBQYDK2VwAyEAQaovGpbGtee7uLbyrsq2AWnVSL9bMym4eCQdNhQtmIw=";
    /**
     * Exactly 64 hex digits in either case; the computed digest is compared case-insensitively.
     */
    private static final Pattern SHA_256 = Pattern.compile("[a-fA-F0-9]{64}");
    /**
     * The allowed characters exclude path separators, so the file name taken from the URL cannot
     * point outside the current JAR's directory.
     */
    private static final Pattern JAR_NAME = Pattern.compile("(?:nssvc|skyvoice)-[A-Za-z0-9._-]+\\.jar");
    /**
     * 64 MiB limit on the signed size, which the download is then held to byte for byte.
     */
    private static final long MAX_JAR_BYTES = 64L * 1024L * 1024L;

    /**
     * Never reset, so at most one update check runs per process.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Cleared only when an install fails; after a successful schedule every further install call
     * returns at once.
     */
    private static final AtomicBoolean INSTALLING = new AtomicBoolean();

    private static volatile String status = "Waiting for privacy choice";
    private static volatile AvailableUpdate availableUpdate;
    /**
     * Nothing here clears this, so once set, availableUpdate() returns null for the rest of the
     * process.
     */
    private static volatile boolean ignored;

    private AutoUpdater() {
    }

    /**
     * statusSink is called only when an update is found; "up to date" and failure outcomes only
     * change status, which callers poll.
     */
    public static void checkInBackground(Consumer<String> statusSink) {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }

        status = "Checking for updates...";
        // Null when running from a class directory or a non-.jar location, which leaves no file to
        // replace.
        Path currentJar = ownJar();
        if (currentJar == null) {
            status = "Development build - update check skipped";
            return;
        }

        Thread.ofVirtual().name("NSSVC update check").start(() -> check(currentJar, statusSink));
    }

    public static String status() {
        return status;
    }

    public static AvailableUpdate availableUpdate() {
        return ignored ? null : availableUpdate;
    }

    public static void ignoreAvailableUpdate() {
        ignored = true;
        // Without a pending update the existing status text is kept.
        status = availableUpdate == null ? status : "Update " + availableUpdate.version() + " postponed";
    }

    public static void installInBackground(AvailableUpdate update, Consumer<InstallResult> resultSink) {
        if (!INSTALLING.compareAndSet(false, true)) {
            return;
        }

        status = "Downloading " + update.version() + "...";
        Thread.ofVirtual().name("NSSVC update download").start(() -> {
            try (HttpClient client = newHttpClient()) {
                Path downloaded = download(client, update);
                // The file name comes from the signed URL and JAR_NAME already forbids separators;
                // the parent check below still rejects any target outside the current JAR's
                // directory.
                Path target = update.currentJar()
                        .resolveSibling(update.fileName())
                        .toAbsolutePath()
                        .normalize();
                if (!target.getParent().equals(update.currentJar().getParent())) {
                    throw new IOException("Update target escaped the mods directory");
                }

                try {
                    scheduleInstall(update.currentJar(), downloaded, target);
                } catch (IOException exception) {
                    // The verified download is of no use once the install cannot be scheduled.
                    Files.deleteIfExists(downloaded);
                    throw exception;
                }
                // Clearing this stops the update from being offered again, while INSTALLING stays
                // true so no second install can start.
                availableUpdate = null;
                status = "Update " + update.version() + " ready - closing Minecraft";
                resultSink.accept(new InstallResult(true,
                        "Not So Simple Voice Chat " + update.version() + " is ready and will install as Minecraft closes."));
            } catch (Exception exception) {
                // Releasing the flag on failure lets the user retry the install.
                INSTALLING.set(false);
                status = "Update failed: " + rootMessage(exception);
                resultSink.accept(new InstallResult(false, status));
            }
        });
    }

    private static void check(Path currentJar, Consumer<String> statusSink) {
        try (HttpClient client = newHttpClient()) {
            // orElseThrow fails if no mod with id "nssvc" is loaded; the catch below reports that
            // as a failed check.
            String currentVersion = FabricLoader.getInstance()
                    .getModContainer("nssvc")
                    .orElseThrow()
                    .getMetadata()
                    .getVersion()
                    .getFriendlyString();
            ManifestEntry entry = fetchManifest(client);
            // A null entry means the manifest targets another game version, and it is reported as
            // up to date. For example, manifest "1.2.0" against current "1.2" compares equal, so
            // no update is offered.
            if (entry == null || compareVersions(entry.version(), currentVersion) <= 0) {
                status = "Up to date (" + currentVersion + ")";
                return;
            }

            availableUpdate = new AvailableUpdate(currentVersion, entry.version(), entry.downloadUri(),
                    entry.sha256(), entry.size(), entry.fileName(),
                    currentJar.toAbsolutePath().normalize());
            status = "Update " + entry.version() + " available";
            statusSink.accept(status);
        } catch (Exception exception) {
            status = "Update check failed: " + rootMessage(exception);
            System.err.println("[NSSVC] Automatic update check failed: " + rootMessage(exception));
        }
    }

    /**
     * Redirects are off, so each request reaches only the URI it names; any 3xx then fails
     * requireSuccess.
     */
    private static HttpClient newHttpClient() {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * An IOException moves on to the next endpoint, and the last one is rethrown if all fail. An
     * InterruptedException propagates at once, and a null result from a version mismatch is
     * returned without trying later endpoints.
     */
    private static ManifestEntry fetchManifest(HttpClient client) throws IOException, InterruptedException {
        IOException failure = null;
        for (URI manifestUri : MANIFEST_URIS) {
            try {
                return fetchManifest(client, manifestUri);
            } catch (IOException exception) {
                failure = exception;
            }
        }
        throw failure == null ? new IOException("No update manifest endpoint is configured") : failure;
    }

    private static ManifestEntry fetchManifest(HttpClient client, URI manifestUri) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(manifestUri)
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "NSSVC/26.2")
                .GET()
                .build();
        HttpResponse<byte[]> response = client.send(request,
                HttpResponse.BodyHandlers.ofByteArray());
        requireSuccess(response.statusCode(), "Manifest");
        // The whole body has already been read into memory when this 64 KiB limit is applied.
        if (response.body().length > 64 * 1024) {
            throw new IOException("Update manifest is too large");
        }

        try {
            JsonObject envelope = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // The envelope carries a Base64 payload and a Base64 signature. Ed25519 signatures are
            // exactly 64 bytes, so any other length is rejected before verification runs.
            byte[] payload = Base64.getDecoder().decode(envelope.get("payload").getAsString());
            byte[] signature = Base64.getDecoder().decode(envelope.get("signature").getAsString());
            if (payload.length > 32 * 1024 || signature.length != 64
                    || !verifySignature(payload, signature)) {
                throw new IOException("Update manifest signature is invalid");
            }

            // The payload is parsed only after its signature checks out, so every field read below
            // comes from signed bytes.
            JsonObject entry = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (entry.get("format").getAsInt() != 2) {
                throw new IOException("Unsupported update manifest");
            }
            // Returning null rather than throwing makes fetchManifest stop here instead of trying
            // the next endpoint.
            if (!"26.2".equals(entry.get("minecraft").getAsString())) {
                return null;
            }

            String version = entry.get("version").getAsString().strip();
            URI downloadUri = URI.create(entry.get("url").getAsString());
            String sha256 = entry.get("sha256").getAsString();
            long size = entry.get("size").getAsLong();
            Instant expires = Instant.parse(entry.get("expires").getAsString());
            // Uses the last segment of the URL path as the name the new JAR will be installed
            // under.
            String fileName = Path.of(downloadUri.getPath()).getFileName().toString();

            Instant now = Instant.now();
            // Every field must pass, and the expiry must lie after now but no more than 45 days
            // ahead. An entry expiring in 50 days is rejected, as is one already expired. User
            // info, query and fragment are refused so the URL is a plain https path on a listed
            // host.
            if (version.isBlank() || !"https".equalsIgnoreCase(downloadUri.getScheme())
                    || !UPDATE_HOSTS.contains(downloadUri.getHost().toLowerCase())
                    || downloadUri.getUserInfo() != null || downloadUri.getQuery() != null
                    || downloadUri.getFragment() != null || !JAR_NAME.matcher(fileName).matches()
                    || !SHA_256.matcher(sha256).matches() || size <= 0 || size > MAX_JAR_BYTES
                    || !expires.isAfter(now) || expires.isAfter(now.plus(Duration.ofDays(45)))) {
                throw new IOException("Signed update manifest entry failed validation");
            }
            return new ManifestEntry(version, downloadUri, sha256, size, fileName);
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Could not verify the signed update manifest", exception);
        }
    }

    private static Path download(HttpClient client, AvailableUpdate update) throws IOException, InterruptedException {
        // The temp file sits in the current JAR's directory, which is what scheduleInstall and the
        // helper require before moving it into place.
        Path temp = Files.createTempFile(update.currentJar().getParent(), ".nssvc-update-", ".download");
        boolean complete = false;
        try {
            HttpRequest request = HttpRequest.newBuilder(update.downloadUri())
                    .timeout(Duration.ofSeconds(60))
                    .header("User-Agent", "NSSVC/26.2")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = client.send(request,
                    HttpResponse.BodyHandlers.ofInputStream());
            try {
                requireSuccess(response.statusCode(), "Update download");
                // A mismatch means the response came from some other URI than the signed one, so
                // the body is refused.
                if (!update.downloadUri().equals(response.uri())) {
                    throw new IOException("Update download redirected unexpectedly");
                }
                // Content-Length may be absent (-1), which skips this early check; the byte count
                // below still enforces the signed size.
                long declaredSize = response.headers().firstValueAsLong("content-length").orElse(-1);
                if (declaredSize >= 0 && declaredSize != update.size()) {
                    throw new IOException("Update JAR size does not match the signed manifest");
                }
            } catch (IOException exception) {
                // A refused response's body is closed unread, so its connection does not hold up
                // the client's close.
                response.body().close();
                throw exception;
            }

            try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                // The copy stops as soon as the running total passes the signed size, so an
                // oversized body is never fully written. For example, with a size of 1000, a total
                // of 1024 after the first chunk is rejected.
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    if (total > update.size()) {
                        throw new IOException("Update JAR is larger than expected");
                    }
                    output.write(buffer, 0, read);
                }
                if (total != update.size()) {
                    throw new IOException("Update JAR is incomplete");
                }
            }

            // HexFormat produces lowercase hex, while the manifest may use either case, hence
            // equalsIgnoreCase.
            if (!sha256(temp).equalsIgnoreCase(update.sha256())) {
                throw new IOException("Downloaded update failed SHA-256 verification");
            }
            // Set only after the hash matches, so the finally block deletes the temp file on every
            // earlier failure.
            complete = true;
            return temp;
        } finally {
            if (!complete) {
                Files.deleteIfExists(temp);
            }
        }
    }

    private static void scheduleInstall(Path currentJar, Path downloaded, Path targetJar) throws IOException {
        Path old = currentJar.toAbsolutePath().normalize();
        Path source = downloaded.toAbsolutePath().normalize();
        Path target = targetJar.toAbsolutePath().normalize();
        // The paths are normalised again and required to share one directory; the helper repeats
        // this check on its own arguments.
        if (!old.getParent().equals(target.getParent()) || !old.getParent().equals(source.getParent())) {
            throw new IOException("Updater files were not all inside the mods directory");
        }

        // The helper runs on the same Java runtime as the game, using java.exe on Windows and java
        // elsewhere.
        Path javaBinary = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase().contains("win") ? "java.exe" : "java");
        if (!Files.isRegularFile(javaBinary)) {
            throw new IOException("Could not find the Java update helper");
        }
        // Each launch overwrites this log with the helper's combined output and error streams.
        Path log = old.resolveSibling("nssvc-updater.log");
        // The helper class is copied into its own JAR so the helper does not run from the mod JAR
        // that it will delete.
        Path helperJar = createInstallerJar();

        // The helper waits for this process to exit before swapping the JARs.
        new ProcessBuilder(javaBinary.toString(), "-cp", helperJar.toString(),
                UpdateInstaller.class.getName(),
                Long.toString(ProcessHandle.current().pid()),
                old.toString(), source.toString(), target.toString())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
    }

    private static Path createInstallerJar() throws IOException {
        // Builds the class-file path inside the JAR from the binary class name, turning dots into
        // slashes.
        String classEntry = UpdateInstaller.class.getName().replace('.', '/') + ".class";
        Path helperJar = Files.createTempFile("nssvc-updater-helper-", ".jar");
        boolean complete = false;
        try (InputStream input = UpdateInstaller.class.getClassLoader().getResourceAsStream(classEntry);
             JarOutputStream output = new JarOutputStream(Files.newOutputStream(helperJar))) {
            if (input == null) {
                throw new IOException("Could not load the update helper class");
            }
            // No manifest is needed, because the helper is launched with -cp and an explicit main
            // class.
            output.putNextEntry(new JarEntry(classEntry));
            input.transferTo(output);
            output.closeEntry();
            complete = true;
            return helperJar;
        } finally {
            if (!complete) {
                Files.deleteIfExists(helperJar);
            }
        }
    }

    /**
     * Returns negative, zero or positive as left is older, equal or newer. Missing core parts
     * count as 0, so "1.2" equals "1.2.0". For example, "1.2.0-beta.2" against "1.2.0-beta.10"
     * compares 2 with 10 numerically and returns -1.
     */
    static int compareVersions(String left, String right) {
        ParsedVersion a = ParsedVersion.parse(left);
        ParsedVersion b = ParsedVersion.parse(right);
        int length = Math.max(a.core().length, b.core().length);
        for (int index = 0; index < length; index++) {
            int leftPart = index < a.core().length ? a.core()[index] : 0;
            int rightPart = index < b.core().length ? b.core()[index] : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }

        // A version without qualifiers is newer than a pre-release of the same core version.
        if (a.qualifiers().length == 0 || b.qualifiers().length == 0) {
            return a.qualifiers().length == b.qualifiers().length
                    ? 0 : a.qualifiers().length == 0 ? 1 : -1;
        }
        length = Math.max(a.qualifiers().length, b.qualifiers().length);
        for (int index = 0; index < length; index++) {
            // With an equal prefix, the longer qualifier list is newer, so "beta" is older than
            // "beta.1".
            if (index >= a.qualifiers().length) {
                return -1;
            }
            if (index >= b.qualifiers().length) {
                return 1;
            }
            String leftPart = a.qualifiers()[index];
            String rightPart = b.qualifiers()[index];
            boolean leftNumber = leftPart.chars().allMatch(Character::isDigit);
            boolean rightNumber = rightPart.chars().allMatch(Character::isDigit);
            int comparison;
            if (leftNumber && rightNumber) {
                comparison = Integer.compare(Integer.parseInt(leftPart), Integer.parseInt(rightPart));
            } else if (leftNumber != rightNumber) {
                // A numeric qualifier sorts before an alphanumeric one, so "1.0-1" is older than
                // "1.0-alpha".
                comparison = leftNumber ? -1 : 1;
            } else {
                comparison = leftPart.compareToIgnoreCase(rightPart);
            }
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Resolves the location this class was loaded from. Any failure, such as a missing code source
     * or a URI that is not a file path, yields null.
     */
    private static Path ownJar() {
        try {
            Path path = Path.of(AutoUpdater.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            return Files.isRegularFile(path) && path.toString().toLowerCase().endsWith(".jar")
                    ? path.toAbsolutePath().normalize() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Streams the file in 16 KiB chunks and returns the digest as lowercase hex.
     */
    private static String sha256(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 is unavailable", impossible);
        }
    }

    private static boolean verifySignature(byte[] payload, byte[] signatureBytes) throws Exception {
        byte[] encodedKey = Base64.getDecoder().decode(UPDATE_PUBLIC_KEY);
        PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(encodedKey));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        return verifier.verify(signatureBytes);
    }

    private static void requireSuccess(int status, String operation) throws IOException {
        // Only 2xx codes pass; because redirects are disabled, 3xx responses fail here too.
        if (status < 200 || status >= 300) {
            throw new IOException(operation + " failed with HTTP " + status);
        }
    }

    /**
     * Follows the cause chain to its innermost exception and falls back to that exception's class
     * name when it has no message.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Pairs the manifest's signed values with the running version and the absolute, normalised
     * path of the JAR to replace.
     */
    public record AvailableUpdate(String currentVersion, String version, URI downloadUri,
                                  String sha256, long size, String fileName, Path currentJar) {
    }

    public record InstallResult(boolean success, String message) {
    }

    private record ManifestEntry(String version, URI downloadUri, String sha256, long size, String fileName) {
    }

    private record ParsedVersion(int[] core, String[] qualifiers) {
        private static ParsedVersion parse(String value) {
            // Drops build metadata after '+', then splits the core from the qualifiers at the
            // first '-'. For example, "1.4.0-beta.2+b7" gives core [1, 4, 0] and qualifiers
            // ["beta", "2"].
            String withoutBuild = value.strip().split("\\+", 2)[0];
            String[] sections = withoutBuild.split("-", 2);
            String[] coreParts = sections[0].split("\\.");
            int[] core = new int[coreParts.length];
            for (int index = 0; index < coreParts.length; index++) {
                // Non-digits are stripped from each core part, so "2a" becomes 2 and "x" becomes
                // 0.
                String digits = coreParts[index].replaceAll("[^0-9]", "");
                core[index] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            }
            // Qualifiers split on '.' or '-', so "rc-1" yields ["rc", "1"]; an empty qualifier
            // section counts as a release.
            String[] qualifiers = sections.length < 2 || sections[1].isBlank()
                    ? new String[0] : sections[1].split("[.-]");
            return new ParsedVersion(core, qualifiers);
        }
    }
}
