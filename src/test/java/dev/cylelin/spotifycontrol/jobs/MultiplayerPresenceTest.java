/*
 * Turns multiplayer presence on, joins a server and checks both directions: a track announced for
 * another player is listed on the HUD, and our playing track is sent out in a payload. Payloads
 * meant for the other client are caught by a hook that is set before the game starts.
 */
package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 18: with presence on, another player's track is listed on the HUD and ours is relayed to them. */
class MultiplayerPresenceTest {
    @Test
    void othersTrackIsListedAndOursIsRelayed() {
        // Copy-on-write, because the networking hook adds to the list while the await below reads
        // it, and the two may run on different threads.
        List<String> toAlex = new CopyOnWriteArrayList<>();
        // Set before the game starts so that no payload sent to the other client is missed.
        ServerPlayNetworking.otherClientReceived = (player, payload) -> toAlex.add(payload.toString());
        Game game = TestGame.startLinked();
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        // The "other" command gives Alex a title and an artist split at the bar, and the HUD lists
        // them as "Alex: title — artist".
        JobSteps.run(game, "key K", "button Features", "button Multiplayer presence: OFF", "esc", "esc",
                "server join Club 127.0.0.1", "other Alex Harbor Lights|The Gulls");
        assertTrue(game.run("hud").contains("Alex: Harbor Lights — The Gulls"));
        // Our track is relayed some time after the join, so this waits instead of asserting at
        // once.
        TestGame.await(() -> toAlex.stream().anyMatch(payload -> payload.contains("title=Neon Harbor, artist=The Paper Lanterns, playing=true")));
    }
}
