package dev.cylelin.spotifycontrol.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 12: a preset and a world profile saved on their screens bring the settings back. */
class PresetsAndProfilesTest {
    /**
     * Turns combat off after the preset is saved, so applying the preset must turn it back on.
     */
    private static final String[] COMBAT_OFF = {"key K", "button Reactive Audio", "button Combat: ON", "esc", "esc"};

    @Test
    void presetAppliesAndDeletesAndProfileAppliesWhenItsWorldIsJoined() throws Exception {
        Game game = TestGame.startLinked();
        SpotifyConfig config = SpotifyConfigManager.get();
        JobSteps.run(game, "key K", "button Automation", "button Custom Reactive Presets", "button Preset name",
                "type Calm", "button Save Current", "esc", "esc", "esc");
        JobSteps.run(game, COMBAT_OFF);
        // applied from Reactive Audio, the preset outlasts the Reactive Audio screen it returns to; at this GUI size
        // only the top of the Custom Presets button shows, and Esc stands for the Done below the window
        JobSteps.run(game, "key K", "button Reactive Audio", "click 134 239", "button Apply: Calm", "button Done",
                "esc", "esc");
        // Reading the file shows that the applied preset was saved, not only set in memory.
        assertTrue(JobsSupport.configFile().get("reactiveCombat").getAsBoolean());
        JobSteps.run(game, "key K", "button Automation", "button Custom Reactive Presets", "button Delete");
        // Delete removes the one preset saved above.
        assertTrue(config.reactivePresets.isEmpty());

        // The profile is saved while combat is on.
        JobSteps.run(game, "esc", "button World & Server Profiles", "button Save Current", "esc", "esc", "esc");
        // the profile applies on joining its world again, after leaving it for the title screen
        JobSteps.run(game, "world leave", "wait 1000", "modmenu", "button Reactive Audio", "button Combat: ON", "esc",
                "esc", "world join Test");
        // Combat was switched off on the title screen, so only the profile can turn it back on.
        TestGame.await(() -> config.reactiveCombat);
    }
}
