/*
 * Checks that SpotifyConfig.EnvironmentValues captures and restores every reactive setting. It
 * also checks that presets and world profiles built from those values survive a save and load. The
 * reactive fields are found by reflection from the record's components, so a component added to
 * the record is covered too.
 */
package dev.cylelin.spotifycontrol.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import dev.cylelin.spotifycontrol.TestGame;
import java.lang.reflect.RecordComponent;
import java.util.List;
import org.junit.jupiter.api.Test;

class SpotifyConfigTest {
    static {
        TestGame.prepare();
    }

    /** A config whose every reactive setting differs from the defaults and from each other. */
    private static SpotifyConfig changedConfig() throws ReflectiveOperationException {
        SpotifyConfig config = new SpotifyConfig();
        // Each int setting gets its own value from 101 upwards and each boolean is flipped. A
        // value copied into the wrong field therefore changes the result.
        int next = 101;
        for (RecordComponent component : SpotifyConfig.EnvironmentValues.class.getRecordComponents()) {
            // getField finds only public fields, so each record component needs a public
            // SpotifyConfig field of the same name. Only boolean and int fields are handled.
            var field = SpotifyConfig.class.getField(component.getName());
            if (field.getType() == boolean.class) {
                field.setBoolean(config, !field.getBoolean(config));
            } else {
                field.setInt(config, next++);
            }
        }
        return config;
    }

    @Test
    void applyingSavedValuesRestoresEveryReactiveSetting() throws ReflectiveOperationException {
        SpotifyConfig saved = changedConfig();
        SpotifyConfig.EnvironmentValues values = saved.environmentValues();
        SpotifyConfig config = new SpotifyConfig();
        config.apply(values);
        Gson gson = new Gson();
        // Comparing the whole Gson JSON covers every serialized field, so apply must leave the
        // non-reactive fields at their defaults.
        assertEquals(gson.toJson(saved), gson.toJson(config));
    }

    @Test
    void presetsAndProfilesSurviveSaveAndLoad() throws ReflectiveOperationException {
        SpotifyConfig.EnvironmentValues values = changedConfig().environmentValues();
        SpotifyConfigManager.get().reactivePresets.add(new SpotifyConfig.ReactivePreset("Quiet", values));
        SpotifyConfigManager.get().worldProfiles.add(new SpotifyConfig.WorldProfile("world:Fjord", "Fjord", values));
        SpotifyConfigManager.save();
        SpotifyConfigManager.load();
        assertEquals(List.of(new SpotifyConfig.ReactivePreset("Quiet", values)), SpotifyConfigManager.get().reactivePresets);
        assertEquals(List.of(new SpotifyConfig.WorldProfile("world:Fjord", "Fjord", values)),
                SpotifyConfigManager.get().worldProfiles);
    }
}
