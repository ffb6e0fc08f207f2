/*
 * Checks the first start with the mod: the key bindings it registers, the unset provider and the
 * welcome screen, then the HUD and a playback key before any provider is chosen. Both tests share
 * one game, and the method-name order runs a_ before b_, because b_ presses a button on the
 * welcome screen that a_ expects to find open.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import java.util.List;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.game.Game;

/** Job 1 (and the unconfigured paths of jobs 4 and 6): the first start of the game with the mod. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LoadAndStartTest {
    /**
     * Started once for the class, so whatever the first test leaves open is what the second begins
     * from.
     */
    private static final Game GAME = TestGame.start();

    @Test
    void a_firstStartRegistersKeysAndAsksForTheProvider() {
        // Only bindings whose category id is musimenu:spotify are kept; method_16007 gives each
        // bound key's display text, so the result is a list of key labels.
        List<String> keys = class_304.all().stream()
                .filter(key -> key.category().id().equals(class_2960.method_60655("musimenu", "spotify")))
                .map(key -> key.method_16007().getString()).toList();
        // Lists compare element by element, so the same keys registered in another order also fail
        // this check.
        assertEquals(List.of("P", "]", "[", ",", ".", "U", "R", "J", "=", "-", "M", "O", "K", "G"), keys);
        // "UNSET" is the provider value before any choice has been made.
        assertEquals("UNSET", SpotifyConfigManager.get().musicProvider);
        assertTrue(GAME.run("screen").startsWith("screen: \"Welcome to MusiMenu\""));
    }

    @Test
    void b_withoutProviderTheHudAsksToConnectAndKeysAskForAProvider() {
        // Set Up Later closes the welcome screen but leaves the provider unchosen, which is the
        // state the checks below need.
        GAME.run("button Set Up Later");
        GAME.run("world join Test");
        assertTrue(GAME.run("hud").contains("Music not connected"));
        // With no provider, P does not act on playback; it sets this status message instead.
        GAME.run("key P");
        assertEquals("Choose a music provider first", SpotifyClientState.get().getStatusMessage());
    }
}
