package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.LinkedSession;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 17: the display a previous run saved is shown at the next start, while Spotify is unreachable, and saved again. */
class CrashSafeSessionTest {
    @Test
    void previousRunsDisplayIsRestoredAndSavedAgain() throws Exception {
        TestGame.prepare();
        // Linked, with the provider saved, so the restored display belongs to Spotify and the
        // saved file names it again.
        LinkedSession.link();
        SpotifyConfigManager.get().musicProvider = "SPOTIFY";
        SpotifyConfigManager.save();
        // Spotify can't be reached this time, so nothing replaces the restored display
        TestGame.spotify.stop();
        Path session = FabricLoader.getInstance().getConfigDir().resolve("musimenu-session.json");
        // Saved a minute ago, paused at 65000 ms of a 200000 ms track: the HUD shows 1:05 / 3:20.
        Files.writeString(session, "{\"savedAtMs\": " + (System.currentTimeMillis() - 60_000L) + ", \"playing\": false,"
                + " \"progressMs\": 65000, \"track\": {\"id\": \"t1\", \"name\": \"Lantern Song\", \"artists\": \"Old Band\","
                + " \"durationMs\": 200000}}");
        Game game = Game.start();
        game.run("world join Test");
        String hud = game.run("hud");
        assertTrue(hud.contains("\"Lantern Song\"") && hud.contains("\"Old Band\"") && hud.contains("\"1:05 / 3:20\""), hud);
        // Stopping the game is what saves the session again. Since it is paused, the progress is
        // still 65000.
        game.stop();
        String saved = Files.readString(session);
        assertTrue(saved.contains("\"provider\": \"SPOTIFY\"") && saved.contains("\"progressMs\": 65000"), saved);
    }
}
