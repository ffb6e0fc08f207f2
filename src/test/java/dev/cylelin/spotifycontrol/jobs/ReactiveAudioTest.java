package dev.cylelin.spotifycontrol.jobs;

import static dev.cylelin.spotifycontrol.jobs.JobsSupport.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 11: reactive audio turned on on its screen fades the Spotify volume; volume keys set the active level. */
class ReactiveAudioTest {
    private static int volume() {
        return player().getAsJsonObject("device").get("volume_percent").getAsInt();
    }

    @Test
    void underwaterFadesToItsLevelAndVolumeKeysChangeThatLevel() {
        Game game = TestGame.startLinked();
        JobSteps.run(game, "key K", "button Reactive Audio", "button Reactive audio: OFF", "esc", "esc", "underwater on");
        TestGame.await(() -> volume() == 35);
        game.run("key -");
        TestGame.await(() -> volume() == 30);
        // The minus key changes the configured underwater level, not only the volume sent to the
        // player.
        assertEquals(30, SpotifyConfigManager.get().underwaterVolumePercent);
    }
}
