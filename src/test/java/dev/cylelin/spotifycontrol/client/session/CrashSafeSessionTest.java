/*
 * Checks how CrashSafeSession restores a saved playback state. A playing session should advance by
 * the time since saving, up to the track's duration. A paused session should keep its position,
 * and one older than twelve hours should not be restored. Each case saves, backdates savedAtMs in
 * musimenu-session.json, clears the live state, and then restores.
 */
package dev.cylelin.spotifycontrol.client.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class CrashSafeSessionTest {
    static {
        TestGame.prepare();
    }

    /** Saves a session of a 200 s track, makes it look saved agoMs ago, and restores it at the next start. */
    private static PlaybackState restoreSaved(long agoMs, boolean playing, long progressMs) throws Exception {
        TrackInfo track = new TrackInfo("t1", "Song", "Band", null, 200_000L);
        SpotifyClientState.get().setPlaybackState(new PlaybackState(track, playing, progressMs, System.currentTimeMillis()));
        CrashSafeSession.saveNow();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("musimenu-session.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Moving savedAtMs back stands in for elapsed time, so no case has to sleep.
        json.addProperty("savedAtMs", json.get("savedAtMs").getAsLong() - agoMs);
        Files.writeString(file, json.toString());
        // Clearing the live state ensures that anything present after restore came from the file.
        SpotifyClientState.get().setPlaybackState(PlaybackState.EMPTY);
        CrashSafeSession.restore();
        return SpotifyClientState.get().getPlaybackState();
    }

    @Test
    void playingSessionAdvancesByTheElapsedTimeUpToTheDuration() throws Exception {
        PlaybackState restored = restoreSaved(30_000L, true, 10_000L);
        assertTrue(restored.playing());
        // Saved at 10,000 and 30,000 ms ago gives 40,000, with one extra second allowed for the
        // time between save and restore. 190,000 plus 30,000 would be 220,000, which is past the
        // 200,000 duration, so it is capped there.
        assertTrue(restored.progressMs() >= 40_000L && restored.progressMs() < 41_000L, "progress " + restored.progressMs());
        assertEquals(200_000L, restoreSaved(30_000L, true, 190_000L).progressMs());
    }

    @Test
    void pausedSessionKeepsItsPosition() throws Exception {
        PlaybackState restored = restoreSaved(30_000L, false, 10_000L);
        assertEquals("t1", restored.track().id());
        assertEquals(10_000L, restored.progressMs());
    }

    @Test
    void sessionOlderThanTwelveHoursIsNotRestored() throws Exception {
        // Twelve hours and one minute, just past the limit.
        assertFalse(restoreSaved(12L * 3_600_000L + 60_000L, true, 10_000L).track().hasTrack());
    }
}
