/*
 * Edits seven reactive-event target volume percentages through one slider per event, buffered in a
 * local array. Values are loaded from the config by index in the constructor, changed in place by
 * the Slider instances, and written back by save(), which persists the config and tells the
 * environment audio that settings changed. Every close path saves first, then returns to the
 * screen that opened it.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.audio.SpotifyEnvironmentAudio;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyEventLevelsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Index order is shared by the constructor, save() and Slider.NAMES; all three must stay
     * aligned.
     */
    private final int[] values = new int[7];

    public SpotifyEventLevelsScreen(class_437 parent) {
        super(class_2561.method_43470("Reactive Event Volume Levels"));
        this.parent = parent;
        SpotifyConfig c = SpotifyConfigManager.get();
        values[0] = c.combatVolumePercent;
        values[1] = c.lowHealthVolumePercent;
        values[2] = c.sprintingVolumePercent;
        values[3] = c.sleepingVolumePercent;
        values[4] = c.bossVolumePercent;
        values[5] = c.specialBiomeVolumePercent;
        values[6] = c.jukeboxVolumePercent;
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 154;
        // Seven rows stepping 24 from 38: the last slider spans 182 to 202, leaving room for Done
        // at 216.
        for (int i = 0; i < values.length; i++) method_37063(new Slider(x, 38 + i * 24, i));
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> close())
                .method_46434(field_22789 / 2 - 75, 216, 150, 20).method_46431());
    }

    private void save() {
        SpotifyConfig c = SpotifyConfigManager.get();
        c.combatVolumePercent = values[0];
        c.lowHealthVolumePercent = values[1];
        c.sprintingVolumePercent = values[2];
        c.sleepingVolumePercent = values[3];
        c.bossVolumePercent = values[4];
        c.specialBiomeVolumePercent = values[5];
        c.jukeboxVolumePercent = values[6];
        SpotifyConfigManager.save();
        SpotifyEnvironmentAudio.settingsChanged();
    }

    private void close() {
        save();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25419() {
        close();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 17, 0xFFFFFFFF);
    }

    @Environment(EnvType.CLIENT)
    private final class Slider extends class_357 {
        private static final String[] NAMES =
                {"Combat", "Low health", "Sprinting", "Sleeping", "Boss fight", "Special biome", "Nearby jukebox"};
        private final int index;

        private Slider(int x, int y, int index) {
            // Out-of-range config values only affect the starting knob position; the label still
            // shows the unclamped stored number until the user drags.
            super(x, y, 308, 20, class_2561.method_43473(), Math.clamp(values[index], 0, 100) / 100.0);
            this.index = index;
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Called from the constructor and after each change, so the label always reflects the
            // current slot value.
            method_25355(class_2561.method_43470(NAMES[index] + " target: " + values[index] + "%"));
        }

        @Override
        protected void method_25344() {
            // Converts the 0..1 slider position to a rounded percent, e.g. 0.995 becomes 100,
            // written straight into the shared array.
            values[index] = (int) Math.round(field_22753 * 100.0);
            method_25346();
        }
    }
}
