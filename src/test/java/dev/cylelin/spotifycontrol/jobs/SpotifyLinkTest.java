/*
 * Drives the connect screen. Link is refused until a client ID is typed, then finishes and saves
 * both tokens to the config file, and Disconnect empties the saved access token.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.cylelin.spotifycontrol.TestGame;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 3: linking Spotify on the connect screen, and disconnecting. */
class SpotifyLinkTest {
    private static final Game GAME = TestGame.start();

    @Test
    void linkSavesTokensAndDisconnectClearsThem() throws Exception {
        GAME.run("button Spotify API");
        GAME.run("button Link");
        // Link without a client ID is refused with this message on the screen.
        assertTrue(GAME.run("screen").contains("text \"Enter a Client ID first\""));
        GAME.run("button Client ID");
        GAME.run("type test-client");
        GAME.run("button Link");
        // Linking finishes asynchronously, so the test waits for the confirmation text.
        TestGame.await(() -> GAME.run("screen").contains("text \"Spotify linked\""));
        JsonObject saved = JobsSupport.configFile();
        // Fails if either token is empty.
        assertFalse(saved.get("accessToken").getAsString().isEmpty() || saved.get("refreshToken").getAsString().isEmpty());
        GAME.run("button Disconnect");
        // The file is read again, so this checks that the cleared token was written back to disk.
        assertEquals("", JobsSupport.configFile().get("accessToken").getAsString());
    }
}
