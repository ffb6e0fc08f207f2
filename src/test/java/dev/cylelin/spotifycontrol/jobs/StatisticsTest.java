/*
 * Plays on a linked game for a second and checks that the Statistics screen counts one track and
 * names it as most listened. It then stops the game and reads the saved statistics file for the
 * title and at least 1000 ms of listening.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;

import java.io.IOException;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 16: listening is counted while playing, shown on the Statistics screen and saved when the game quits. */
class StatisticsTest {
    @Test
    void playingTrackIsCountedShownAndSaved() throws IOException {
        Game game = TestGame.startLinked();
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        // The 1000 ms wait is what lets the saved total reach 1000 ms below.
        JobSteps.run(game, "wait 1000", "key K", "button Listening Statistics");
        String screen = game.run("screen");
        assertTrue(screen.contains("Tracks played: 1") && screen.contains("Most listened: Neon Harbor — The Paper Lanterns"), screen);
        // The file is read only after stop, since the statistics are saved when the game quits.
        game.stop();
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("musimenu-statistics.json"));
        // With (?s), the pattern spans the whole file and is replaced by the digits after
        // "totalListeningMs": , so a line reading "totalListeningMs": 1234 yields 1234.
        assertTrue(saved.contains("\"title\": \"Neon Harbor\"")
                && Long.parseLong(saved.replaceAll("(?s).*\"totalListeningMs\": (\\d+).*", "$1")) >= 1000L, saved);
    }
}
