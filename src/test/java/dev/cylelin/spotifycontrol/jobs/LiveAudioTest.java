package dev.cylelin.spotifycontrol.jobs;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.audio.LiveAudioAnalyzer;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/**
 * Job 21: on Windows, the beat in the analyzer's frames makes the HUD glow. The analyzer's process can't run here
 * (no NAudio), so the game is told it runs on Windows and frames are given to the analyzer as its reader does.
 */
class LiveAudioTest {
    private static int fills(String hud) {
        return Integer.parseInt(hud.replaceAll("(?s).*\\((\\d+) fills\\)\\s*$", "$1"));
    }

    @Test
    void drumFrameMakesTheHudGlow() throws Exception {
        System.setProperty("os.name", "Windows 11");
        Game game = TestGame.startLinked();
        SpotifyConfigManager.get().beatReactiveHud = true;
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        // the cover replaces its placeholder, which has a fill of its own: count once it is drawn
        TestGame.await(() -> game.run("hud").contains("texture musimenu:album_art"));
        int quiet = fills(game.run("hud"));
        Method parseFrame = LiveAudioAnalyzer.class.getDeclaredMethod("parseFrame", String.class);
        parseFrame.setAccessible(true);
        TestGame.await(() -> {
            try {
                parseFrame.invoke(null, "{\"active\":true,\"kick\":1.0,\"combined\":1.0}");
            } catch (ReflectiveOperationException error) {
                throw new AssertionError(error);
            }
            game.run("hud");
            return fills(game.run("hud")) == quiet + 1;
        });
    }
}
