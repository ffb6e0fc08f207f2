package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 4: the playback keys change the Spotify player (the stand-in) and the mini player. */
class PlaybackKeysTest {
    private static final Game GAME = TestGame.startLinked();

    @Test
    void keysDriveThePlayer() {
        // Keys are pressed only once playback is known to be playing, so P ends in a paused
        // player.
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        // No wait between presses; only the end state is checked: paused, on Glass Orchard,
        // shuffle on, repeat context, volume 85.
        for (String key : new String[] {"P", "]", "U", "R", "="}) {
            GAME.run("key " + key);
        }
        // Waiting on the whole line lets the five requests finish in any order.
        TestGame.await(() -> summary().equals("false Glass Orchard true context 85"));
        GAME.run("key .");
        // Playback is paused by now, so progress moves only through these seeks: "." must take it
        // to 10 s or more and "," back under it.
        TestGame.await(() -> JobsSupport.player().get("progress_ms").getAsLong() >= 10_000L);
        GAME.run("key ,");
        TestGame.await(() -> JobsSupport.player().get("progress_ms").getAsLong() < 10_000L);
        GAME.run("key M");
        // Checked without waiting: M hides the mini player at once, and the track name leaves the
        // HUD.
        assertFalse(SpotifyConfigManager.get().showMiniPlayer);
        assertFalse(GAME.run("hud").contains("Glass Orchard"));
    }

    /**
     * is_playing, shuffle_state and volume_percent use JsonElement's toString, which gives false,
     * true and 85 without quotes; repeat_state uses getAsString, which drops the quotes of the
     * JSON string.
     */
    private static String summary() {
        JsonObject player = JobsSupport.player();
        return player.get("is_playing") + " " + player.getAsJsonObject("item").get("name").getAsString() + " "
                + player.get("shuffle_state") + " " + player.get("repeat_state").getAsString() + " "
                + player.getAsJsonObject("device").get("volume_percent");
    }
}
