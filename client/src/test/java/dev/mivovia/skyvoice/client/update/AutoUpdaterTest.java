/*
 * Tests the version ordering used to judge whether an update is newer, and UpdateInstaller.main.
 * main takes the game's process id, the current jar, the download and the target jar. The
 * installer tests pass the id of a process that has already ended, so the install runs at once;
 * they then inspect the files left in the temporary directory.
 */
package dev.mivovia.skyvoice.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoUpdaterTest {
    @Test
    void comparesVersionsNumericallyWithPreReleasesFirst() {
        // Missing numeric parts count as zero, and build metadata after + is ignored.
        assertEquals(0, AutoUpdater.compareVersions("1.2", "1.2.0"));
        assertEquals(0, AutoUpdater.compareVersions("1.2.0+build.5", "1.2.0"));
        assertEquals(1, AutoUpdater.compareVersions("1.10.0", "1.9.9"));
        // Pre-release parts compare numerically when numeric, with numbers before words and case
        // ignored. A shorter list loses to a longer one with the same start, and any pre-release
        // comes before its release.
        assertEquals(-1, AutoUpdater.compareVersions("1.0-beta.2", "1.0-beta.10"));
        assertEquals(-1, AutoUpdater.compareVersions("1.0-beta.10", "1.0"));
        assertEquals(-1, AutoUpdater.compareVersions("1.0-1", "1.0-alpha"));
        assertEquals(-1, AutoUpdater.compareVersions("1.0-beta", "1.0-beta.1"));
        assertEquals(0, AutoUpdater.compareVersions("1.0-RC", "1.0-rc"));
        // Letters joined to a number without a hyphen are not a pre-release: 3rc equals 3.
        assertEquals(0, AutoUpdater.compareVersions("3rc", "3"));
    }

    @Test
    void installerSwapsTheJarOnceTheGameHasExited(@TempDir final Path mods) throws Exception {
        final Path old = Files.writeString(mods.resolve("nssvc-1.0.0.jar"), "old");
        final Path download = Files.writeString(mods.resolve(".nssvc-update-1.download"), "new");
        final Path target = mods.resolve("nssvc-1.1.0.jar");
        // The target name differs from the old jar, so afterwards the old jar and the download
        // must both be gone.
        UpdateInstaller.main(new String[] {exitedPid(), old.toString(), download.toString(), target.toString()});

        assertEquals("new", Files.readString(target));
        assertFalse(Files.exists(old));
        assertFalse(Files.exists(download));
    }

    @Test
    void installerKeepsTheUpdateWhenItReplacesTheSameFileName(@TempDir final Path mods) throws Exception {
        final Path jar = Files.writeString(mods.resolve("nssvc-1.0.0.jar"), "old");
        final Path download = Files.writeString(mods.resolve(".nssvc-update-2.download"), "new");

        // Old jar and target are the same path; the new content must stay, not be removed with the
        // old file.
        UpdateInstaller.main(new String[] {exitedPid(), jar.toString(), download.toString(), jar.toString()});

        assertEquals("new", Files.readString(jar));
    }

    /** The id of a process that has already exited, standing in for the closed game. */
    private static String exitedPid() throws Exception {
        // Runs the Unix true command, so these tests need it on the path.
        final Process exited = new ProcessBuilder("true").start();
        exited.waitFor();
        return Long.toString(exited.pid());
    }

    @Test
    void installerRefusesPathsOutsideOneDirectory(@TempDir final Path mods) throws Exception {
        final Path download = Files.writeString(mods.resolve("update.download"), "new");
        final Path elsewhere = Files.createDirectory(mods.resolve("other")).resolve("nssvc-1.1.0.jar");

        // The target lies in a subdirectory while the others share mods, so main throws and the
        // download is left untouched.
        assertThrows(IllegalArgumentException.class, () -> UpdateInstaller.main(new String[] {"1",
                mods.resolve("nssvc-1.0.0.jar").toString(), download.toString(), elsewhere.toString()}));
        assertEquals("new", Files.readString(download));
    }
}
