/*
 * Holds J on a linked game, reads the queue entries from the HUD dump and compares the five texts
 * in order, then releases J and waits for the queue panel to close.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cylelin.spotifycontrol.TestGame;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 7: holding J shows the next five tracks of Spotify's queue, each with its cover. */
class QueueTest {
    private static final Game GAME = TestGame.startLinked();

    @Test
    void holdingJShowsTheNextFiveTracks() {
        // Waits for the current track first, so the queue shown follows it.
        TestGame.await(() -> GAME.run("hud").contains("text \"Neon Harbor\""));
        GAME.run("hold J");
        TestGame.await(() -> GAME.run("hud").contains("queue_art_4"));
        // Each entry is a queue_art_N texture line followed by an indented text line; the group
        // captures the quoted text of that second line.
        List<String> queue = Pattern.compile("texture musimenu:queue_art_\\d at .*\\R  text \"([^\"]*)\"")
                .matcher(GAME.run("hud")).results().map(match -> match.group(1)).toList();
        // The third text is cut with an ellipsis, and the last two repeat earlier tracks, so the
        // list keeps duplicates.
        assertEquals(List.of("Glass Orchard — Mira Vale", "Static Bloom — Kite Theory", "Twinkle, Twinkle, Little Star —…",
                "Neon Harbor — The Paper Lanterns", "Glass Orchard — Mira Vale"), queue);
        GAME.run("release J");
        // The QUEUE heading disappearing shows that the panel closed on release.
        TestGame.await(() -> !GAME.run("hud").contains("QUEUE"));
    }
}
