/*
 * Drives WindowsMediaBridge through a session file whose path comes from the
 * MUSIMENU_MEDIA_SESSION environment variable. The test writes app= and track= lines into that
 * file, then checks the track, source, artwork, connection and command results the bridge reports.
 * The provider label is changed only through a stop and start of the bridge. The file is deleted
 * before the test and after all tests, so each run begins with a fresh session.
 */
package dev.cylelin.spotifycontrol.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.hud.AlbumArtCache;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowsMediaBridgeTest {
    /**
     * Read at class load. If the variable is unset, Path.of receives null and class initialisation
     * fails.
     */
    private static final Path SESSION = Path.of(System.getenv("MUSIMENU_MEDIA_SESSION"));

    @BeforeAll
    static void prepare() {
        TestGame.prepare();
    }

    @AfterAll
    static void stopBridge() throws Exception {
        WindowsMediaBridge.stop();
        Files.deleteIfExists(SESSION);
        TestGame.spotify.stop();
    }

    /**
     * Polls every 50 ms for up to 15 s, and a timeout message carries the bridge's last error.
     * Each pass calls runTasks on class_310.method_1551(), so work queued there can run and change
     * the condition while this thread waits.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out; bridge error: " + WindowsMediaBridge.error());
            class_310.method_1551().runTasks();
            Thread.sleep(50L);
        }
    }

    private static void restartWithLabel(String label) {
        SpotifyConfigManager.get().windowsProviderLabel = label;
        // The new label only takes effect through this restart, which also resets the bridge's
        // connection and state.
        WindowsMediaBridge.stop();
        WindowsMediaBridge.start();
    }

    @Test
    void bridgeLinesBecomePlaybackStateAndCommandErrorsFailTheFuture() throws Exception {
        Files.deleteIfExists(SESSION);
        SpotifyConfigManager.get().musicProvider = MusicProviderManager.WINDOWS;

        // The default app of a fresh session opened for "Spotify" is Spotify.exe: a track line with artwork.
        restartWithLabel("Spotify");
        await(() -> WindowsMediaBridge.state().track().hasTrack());
        TrackInfo track = WindowsMediaBridge.state().track();
        assertTrue(WindowsMediaBridge.connected());
        assertEquals("Harbor Lights", track.name());
        assertEquals("Tin Signal", track.artists());
        assertEquals("Spotify", track.sourceLabel());
        assertEquals("Spotify.exe", WindowsMediaBridge.source());
        assertNotNull(track.albumArtUrl());
        await(() -> AlbumArtCache.hasArtFor(track.id()));

        // An unknown command fails the returned future with that message, and commandStatus keeps
        // the same text afterwards.
        ExecutionException rejected = assertThrows(ExecutionException.class,
                () -> WindowsMediaBridge.command("bogus").get());
        assertTrue(rejected.getCause().getMessage().contains("Unknown command: bogus"), rejected.getMessage());
        assertEquals("Unknown command: bogus", WindowsMediaBridge.commandStatus());

        // The user switches to a browser on the second track: no Spotify session any more.
        try (FileChannel channel = FileChannel.open(SESSION, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            // Truncating under the file lock removes the earlier content before the two new lines
            // are written. Without the truncate, old lines longer than the new ones could remain.
            channel.truncate(0);
            channel.write(ByteBuffer.wrap("app=Chrome\ntrack=1\n".getBytes(StandardCharsets.ISO_8859_1)));
        }
        // With only a Chrome session and the Spotify label, the bridge should disconnect and name
        // the missing session. It should also clear the track and refuse commands with its own
        // message.
        await(() -> !WindowsMediaBridge.connected());
        await(() -> "No Spotify media session".equals(WindowsMediaBridge.error()));
        assertFalse(WindowsMediaBridge.state().track().hasTrack());
        ExecutionException notConnected = assertThrows(ExecutionException.class,
                () -> WindowsMediaBridge.command("toggle").get());
        assertEquals("No active Windows media session", notConnected.getCause().getMessage());

        // The neutral Browser label takes any app, without artwork.
        restartWithLabel("Browser");
        // The Browser label accepts the Chrome session that the Spotify label refused.
        await(() -> WindowsMediaBridge.state().track().hasTrack());
        TrackInfo browserTrack = WindowsMediaBridge.state().track();
        assertEquals("Paper Satellites", browserTrack.name());
        assertEquals("Browser", browserTrack.sourceLabel());
        assertNull(browserTrack.albumArtUrl());
        // Waiting a second and running tasks first shows that a null art URL leaves AlbumArtCache
        // without art, not merely not yet filled.
        Thread.sleep(1_000L);
        class_310.method_1551().runTasks();
        assertFalse(AlbumArtCache.hasArtFor(browserTrack.id()));
    }
}
