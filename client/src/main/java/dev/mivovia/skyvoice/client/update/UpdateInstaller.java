/*
 * Runs as a separate process launched by AutoUpdater with the game's PID and the old, downloaded
 * and target JAR paths, in that order. It waits up to ten minutes for that process to exit, then
 * moves the download over the target. If the target differs from the old JAR, it also deletes the
 * old one, retrying for about thirty seconds.
 */
package dev.mivovia.skyvoice.client.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public final class UpdateInstaller {
    private UpdateInstaller() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            throw new IllegalArgumentException("Expected parent PID and three paths");
        }

        long parentPid = Long.parseLong(args[0]);
        Path old = Path.of(args[1]).toAbsolutePath().normalize();
        Path source = Path.of(args[2]).toAbsolutePath().normalize();
        Path target = Path.of(args[3]).toAbsolutePath().normalize();
        // Repeats the launcher's same-directory check on the raw arguments and requires the
        // downloaded file to exist.
        if (old.getParent() == null || !old.getParent().equals(source.getParent())
                || !old.getParent().equals(target.getParent()) || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Update paths failed validation");
        }

        long waitDeadline = System.nanoTime() + Duration.ofMinutes(10).toNanos();
        // An empty handle means the process is already gone, which ends the wait just as a dead
        // one does; the loop polls every 500 ms.
        while (ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false)) {
            if (System.nanoTime() >= waitDeadline) {
                throw new IllegalStateException("Minecraft did not close in time");
            }
            Thread.sleep(500);
        }

        Exception lastFailure = null;
        boolean installed = false;
        // Up to 60 attempts 500 ms apart, so files that cannot yet be moved or deleted get about
        // thirty seconds.
        for (int attempt = 0; attempt < 60; attempt++) {
            try {
                // Once the move succeeds the source is gone, so later attempts only retry deleting
                // the old JAR.
                if (!installed) {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                    installed = true;
                }
                // When the update has the same name as the old JAR, the move has already replaced
                // it, and deleting old would remove the update.
                if (!old.equals(target)) {
                    Files.deleteIfExists(old);
                }
                System.out.println("Installed Not So Simple Voice Chat update: " + target.getFileName());
                return;
            } catch (Exception exception) {
                lastFailure = exception;
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("Could not replace the NSSVC JAR", lastFailure);
    }
}
