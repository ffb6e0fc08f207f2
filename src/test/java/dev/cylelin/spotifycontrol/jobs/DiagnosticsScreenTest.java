/*
 * Opens the Diagnostics screen through game commands and presses both test buttons and the lyrics
 * status toggle. It waits for each report to appear on the screen, then reads musimenu.json to
 * confirm the toggle was saved.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;

import java.io.IOException;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 15: the Diagnostics screen's tests report the provider and the devices; its toggle is saved. */
class DiagnosticsScreenTest {
    @Test
    void providerAndDevicesTestsReportAndToggleIsSaved() throws IOException {
        Game game = TestGame.startLinked();
        JobSteps.run(game, "key K", "button Diagnostics", "button Test Spotify API", "button Test Devices",
                "button Lyrics source status: OFF");
        TestGame.await(() -> game.run("screen").contains("Provider test: OK - playback API connected"));
        TestGame.await(() -> game.run("screen").contains("Device test: OK - 3 device(s)"));
        // The button read OFF before it was pressed, so the saved value should be true.
        assertTrue(JobsSupport.configFile().get("showLyricsSourceStatus").getAsBoolean());
    }
}
