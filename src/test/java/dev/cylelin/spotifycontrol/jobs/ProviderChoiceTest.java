package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import dev.cylelin.spotifycontrol.TestGame;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 2: the provider screen saves the chosen provider to the config file. */
class ProviderChoiceTest {
    private static final Game GAME = TestGame.start();

    @Test
    void chosenProviderIsSavedToTheConfigFile() throws Exception {
        GAME.run("button YouTube Music");
        JsonObject saved = JobsSupport.configFile();
        // YouTube Music is stored as the WINDOWS provider, with the app's name kept as its label.
        assertEquals("WINDOWS", saved.get("musicProvider").getAsString());
        assertEquals("YouTube Music", saved.get("windowsProviderLabel").getAsString());
        // Without the Spotify provider, O opens the provider choice again.
        GAME.run("world join Test");
        GAME.run("key O");
        GAME.run("button Spotify API");
        assertEquals("SPOTIFY", JobsSupport.configFile().get("musicProvider").getAsString());
    }
}
