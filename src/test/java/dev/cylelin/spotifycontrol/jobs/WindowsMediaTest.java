/*
 * Picks Spotify Free and checks the Windows media provider: the HUD's track and art, the Playback
 * screen's Pause/Play label, next track, a refused shuffle and volume up. The media side writes
 * its state as lines such as playing=false and volume=85 to the file named by
 * MUSIMENU_MEDIA_SESSION. The test deletes that file first, then polls it with session().
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/**
 * Job 20: the Windows media provider shows the app's track and artwork, controls it (the Playback screen's label
 * following each press) and sets its volume.
 */
class WindowsMediaTest {
    /**
     * Read once when the class loads; Path.of throws if the variable is unset.
     */
    private static final Path SESSION = Path.of(System.getenv("MUSIMENU_MEDIA_SESSION"));

    /**
     * A missing or unreadable file counts as no match, so the awaits keep polling until it
     * appears.
     */
    private static boolean session(String line) {
        try {
            return Files.readString(SESSION).contains(line);
        } catch (IOException error) {
            return false;
        }
    }

    @Test
    void spotifyFreeShowsControlsAndSetsTheVolumeOfTheApp() throws IOException {
        // Deleted first so that lines left by an earlier run cannot satisfy the awaits.
        Files.deleteIfExists(SESSION);
        Game game = TestGame.start();
        JobSteps.run(game, "button Spotify Free", "world join Test");
        // (?s) lets .* cross lines; the art must come before "Harbor Lights" in the dump.
        TestGame.await(() -> game.run("hud").matches("(?s).*texture musimenu:album_art.*\"Harbor Lights\".*"));
        JobSteps.run(game, "key K", "button Playback & Devices", "button Pause");
        TestGame.await(() -> session("playing=false"));
        // Checked after the session line, so the label is known to follow the app's state.
        TestGame.await(() -> game.run("screen").contains("button \"Play\""));
        game.run("button Play");
        TestGame.await(() -> session("playing=true") && game.run("screen").contains("button \"Pause\""));
        // Leaves both screens so the next keys reach the game.
        JobSteps.run(game, "button Done", "esc");
        game.run("key ]");
        TestGame.await(() -> game.run("hud").contains("\"Paper Satellites\""));
        game.run("key U");
        // This provider refuses shuffle with a status message instead of acting.
        assertEquals("Shuffle control is only available with the Spotify API", SpotifyClientState.get().getStatusMessage());
        game.run("key =");
        TestGame.await(() -> session("volume=85"));
    }
}
