package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 6: the mini player shows the track, its art and time, in the chosen style, hidden by privacy mode. */
class MiniPlayerHudTest {
    private static final Game GAME = TestGame.startLinked();

    @Test
    void showsTheTrackInTheChosenStyleUnlessPrivate() {
        // Once the art shows, the single read below holds text, art and time together.
        TestGame.await(() -> GAME.run("hud").contains("texture musimenu:album_art"));
        String hud = GAME.run("hud");
        // The elapsed time matches any seconds because playback moves on; 3:12 is the track's
        // length.
        assertTrue(hud.contains("text \"Neon Harbor\"") && hud.contains("text \"The Paper Lanterns\"")
                && Pattern.compile("text \"0:\\d\\d / 3:12\"").matcher(hud).find(), hud);
        // Classic, then Rounded, Spinning Disc and Compact Disc: the art moves to the disc layout
        run("key K", "button Appearance", "button Media player", "button Media player", "button Media player", "esc", "esc");
        // The whole art line, coordinates included, is compared, so only a moved texture passes.
        assertNotEquals(art(hud), art(GAME.run("hud")));
        // Streamer turns on privacy mode, which replaces the track and art with Private listening.
        run("key K", "button Features", "button Streamer", "esc", "esc");
        hud = GAME.run("hud");
        assertTrue(hud.contains("text \"Private listening\"") && !hud.contains("Neon Harbor") && !hud.contains("album_art"), hud);
    }

    /**
     * Returns the album-art line with its position, and fails the test when the HUD shows no art.
     */
    private static String art(String hud) {
        Matcher art = Pattern.compile("texture musimenu:album_art at .*").matcher(hud);
        assertTrue(art.find(), hud);
        return art.group();
    }

    private static void run(String... commands) {
        for (String command : commands) {
            GAME.run(command);
        }
    }
}
