/*
 * Holds G to open the quick menu, finds where the "Hide HUD" item is drawn in the screen dump,
 * moves the mouse there and releases G. The item's effect shows up as the mini player being
 * hidden, and the menu closes.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 9: hold G, point at an item of the quick menu, release G: the item runs. */
class RadialMenuTest {
    private static final Game GAME = TestGame.start();

    @Test
    void releasingGOverAnItemRunsIt() {
        GAME.run("button Set Up Later");
        GAME.run("world join Test");
        GAME.run("hold G");
        // Gives the menu time to open before the screen is read.
        GAME.run("wait 300");
        Matcher item = Pattern.compile("text \"Hide HUD\" at (\\d+),(\\d+)").matcher(GAME.run("screen"));
        assertTrue(item.find());
        // The coordinates come from the dump itself, so the test holds wherever the layout places
        // the item.
        GAME.run("mouse " + item.group(1) + " " + item.group(2));
        GAME.run("release G");
        // Hide HUD shows up as showMiniPlayer turning off.
        TestGame.await(() -> !SpotifyConfigManager.get().showMiniPlayer);
        assertEquals("no screen open", GAME.run("screen"));
    }
}
