package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 8: the lyrics of the playing track are shown under the mini player, in time. */
class LyricsTest {
    private static final Game GAME = TestGame.startLinked();

    @Test
    void showsTheCurrentAndNextLineOfNeonHarbor() {
        assertTrue(SpotifyConfigManager.get().showLyrics);
        // The seek is only sent once Neon Harbor shows, so it lands in this track.
        TestGame.await(() -> GAME.run("hud").contains("text \"Neon Harbor\""));
        // the second line runs from 16.5 s to 21 s
        JobsSupport.webApi("PUT", "/v1/me/player/seek?position_ms=17000");
        // At 17 s the second line is current and the third is shown as the next line.
        TestGame.await(() -> GAME.run("hud").contains("text \"Every sign is flickering our names\""));
        assertTrue(GAME.run("hud").contains("text \"We were paper boats in neon glow\""));
    }
}
