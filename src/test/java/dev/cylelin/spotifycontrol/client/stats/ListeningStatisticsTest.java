/*
 * Checks that ListeningStatistics adds listening time only while playing and outside privacy mode,
 * and adds one play each time the track changes. It also checks that the legacy
 * musicraft-statistics.json is read and then written again under the name
 * musimenu-statistics.json. Statistics and config persist across ticks and tests.
 */
package dev.cylelin.spotifycontrol.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class ListeningStatisticsTest {
    static {
        TestGame.prepare();
    }

    /**
     * Sets a fresh state for the track, sleeps 5 ms so the tick has elapsed time to add, ticks
     * once, and returns the totals.
     */
    private static ListeningStatistics.Snapshot tickWith(String trackId, boolean playing) throws InterruptedException {
        TrackInfo track = new TrackInfo(trackId, "Song " + trackId, "Band", null, 200_000L);
        SpotifyClientState.get().setPlaybackState(new PlaybackState(track, playing, 0L, System.currentTimeMillis()));
        Thread.sleep(5);
        ListeningStatistics.tick();
        return ListeningStatistics.snapshot();
    }

    @Test
    void countsOnlyWhilePlayingAndNotPrivateAndEachPlayOnce() throws InterruptedException {
        // The first snapshot is only a baseline, because totals carry over from earlier ticks.
        ListeningStatistics.Snapshot before = tickWith("a", true);
        ListeningStatistics.Snapshot first = tickWith("a", true);
        assertTrue(first.listeningMs() > before.listeningMs());
        ListeningStatistics.Snapshot again = tickWith("a", true);
        assertTrue(again.listeningMs() > first.listeningMs());
        // Staying on track a adds no play, and moving to b adds exactly one.
        assertEquals(first.plays(), again.plays());
        assertEquals(first.plays() + 1, tickWith("b", true).plays());

        ListeningStatistics.Snapshot paused = tickWith("b", false);
        // Two paused ticks in a row leave listening time unchanged.
        assertEquals(paused.listeningMs(), tickWith("b", false).listeningMs());
        SpotifyConfigManager.get().privacyMode = true;
        ListeningStatistics.Snapshot hidden = tickWith("c", true);
        // In privacy mode, time is not added and the new track c is not counted among unique
        // tracks.
        assertEquals(hidden.listeningMs(), tickWith("c", true).listeningMs());
        assertEquals(paused.uniqueTracks(), hidden.uniqueTracks());
        // Turned off again, because the config is shared with the other test.
        SpotifyConfigManager.get().privacyMode = false;
    }

    @Test
    void loadsTheLegacyFileAndSavesItUnderTheNewName() throws Exception {
        Path config = FabricLoader.getInstance().getConfigDir();
        // The new file is removed so that load has to fall back to the legacy name.
        Files.deleteIfExists(config.resolve("musimenu-statistics.json"));
        Files.writeString(config.resolve("musicraft-statistics.json"), """
                {"totalListeningMs": 7000, "providerMs": {"Spotify": 7000},
                 "tracks": {"t1": {"title": "Old Song", "artist": "Old Band", "listeningMs": 7000, "plays": 3}}}""");
        ListeningStatistics.load();
        // Expected snapshot: 7,000 ms, one unique track, 3 plays, then the track as title and
        // artist, and the provider, all taken from the legacy file.
        assertEquals(new ListeningStatistics.Snapshot(7000L, 1, 3L, "Old Song — Old Band", "Spotify"),
                ListeningStatistics.snapshot());
        assertTrue(Files.readString(config.resolve("musimenu-statistics.json")).contains("Old Song"));
    }
}
