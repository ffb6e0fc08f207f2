package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 5: what changes on Spotify's side shows up in the game by polling. */
class FollowPlaybackTest {
    /**
     * One game for the whole class, started when the class loads.
     */
    private static final Game GAME = TestGame.startLinked();

    @Test
    void changesMadeElsewhereShowUpAfterPolling() {
        TestGame.await(() -> GAME.run("hud").contains("text \"Neon Harbor\""));
        assertEquals("Evening Drive", SpotifyClientState.get().getPlaybackState().track().contextName());
        // The track is skipped on the service's side, past the mod, so only polling can bring the
        // change in.
        JobsSupport.webApi("POST", "/v1/me/player/next");
        // Timing starts once the skip request has returned.
        long changedAt = System.currentTimeMillis();
        TestGame.await(() -> GAME.run("hud").contains("text \"Glass Orchard\""));
        // polled every 20 ticks: one second, and a little for the request
        assertTrue(System.currentTimeMillis() - changedAt < 2_000L);
    }
}
