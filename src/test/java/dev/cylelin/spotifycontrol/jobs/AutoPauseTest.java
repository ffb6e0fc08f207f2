/*
 * Uses game commands to turn on pause-while-unfocused in the Automation screen. It then turns
 * focus off and on, and reads is_playing from the Web API player to see Spotify pause and resume.
 */
package dev.cylelin.spotifycontrol.jobs;

import static dev.cylelin.spotifycontrol.jobs.JobsSupport.player;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 13: with its toggle on, losing the window's focus pauses Spotify and getting it back resumes. */
class AutoPauseTest {
    @Test
    void unfocusedWindowPausesAndFocusResumes() {
        Game game = TestGame.startLinked();
        // Waits for playback first, so that the later pause can only come from the focus change.
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        JobSteps.run(game, "key K", "button Automation", "button Pause while game is unfocused", "esc", "esc", "focus off");
        TestGame.await(() -> !player().get("is_playing").getAsBoolean());
        game.run("focus on");
        TestGame.await(() -> player().get("is_playing").getAsBoolean());
    }
}
