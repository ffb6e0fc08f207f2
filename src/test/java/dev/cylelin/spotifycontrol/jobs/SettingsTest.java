package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 10: K and Mod Menu open the settings; a value changed on a page is saved to the config file. */
class SettingsTest {
    private static final Game GAME = TestGame.start();

    @Test
    void settingsOpenFromKAndModMenuAndSaveTheirValues() throws Exception {
        GAME.run("button Set Up Later");
        GAME.run("world join Test");
        GAME.run("key K");
        assertTrue(GAME.run("screen").startsWith("screen: \"MusiMenu Settings\" (SpotifyConfigScreen)"));
        GAME.run("button Appearance");
        GAME.run("button Media player");
        // One press moves the style from Classic to Rounded.
        assertEquals("rounded", JobsSupport.configFile().get("mediaPlayerStyle").getAsString());
        GAME.run("esc");
        // a move in the drag editor outlasts the Done of the Positioning screen it returns to
        JobSteps.run(GAME, "button Positioning", "button Open Drag Editor", "drag 300 50 259 60", "button Save & Done",
                "button Done");
        // A drag from 300,50 to 259,60 moves the panel 41 pixels left, which is saved as 158 at
        // this GUI size.
        assertEquals(158, JobsSupport.configFile().get("hudAnchorX").getAsInt());
        GAME.run("esc");
        // The modmenu command shows that Mod Menu opens the same settings screen.
        assertEquals("Mod Menu opened SpotifyConfigScreen", GAME.run("modmenu"));
    }
}
