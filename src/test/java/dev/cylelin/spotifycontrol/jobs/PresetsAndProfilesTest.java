package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 12: a preset and a world profile saved on their screens bring the settings back. */
class PresetsAndProfilesTest {
    private static final String[] COMBAT_OFF = {"key K", "button Reactive Audio", "button Combat: ON", "esc", "esc"};

    @Test
    void presetAppliesAndDeletesAndProfileAppliesWhenItsWorldIsJoined() {
        Game game = TestGame.startLinked();
        SpotifyConfig config = SpotifyConfigManager.get();
        JobSteps.run(game, "key K", "button Automation", "button Custom Reactive Presets", "button Preset name",
                "type Calm", "button Save Current", "esc", "esc", "esc");
        JobSteps.run(game, COMBAT_OFF);
        JobSteps.run(game, "key K", "button Automation", "button Custom Reactive Presets", "button Apply: Calm");
        assertTrue(config.reactiveCombat);
        game.run("button Delete");
        assertTrue(config.reactivePresets.isEmpty());

        JobSteps.run(game, "esc", "button World & Server Profiles", "button Save Current", "esc", "esc", "esc");
        JobSteps.run(game, COMBAT_OFF);
        // the profile applies on joining its world again, after the mod has seen another one
        JobSteps.run(game, "world join Elsewhere", "wait 1000", "world join Test");
        TestGame.await(() -> config.reactiveCombat);
    }
}
