/*
 * Edits the reactive audio settings. Each init copies config values into this screen's own fields.
 * The widgets change only those copies, and save() writes them all back, persists the config and
 * tells SpotifyEnvironmentAudio. save() runs before any child screen (levels, presets, profiles)
 * opens, and on Done and on close. Edits made here are therefore kept when a child takes over, and
 * whatever the child changed is read again when init runs on return. The two sliders are inner
 * classes that write the outer fields directly.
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
public final class SpotifyReactiveAudioScreen extends class_437 {
    private final class_437 parent;
    /**
     * Working copies of the config values; nothing reaches the config until save().
     */
    private boolean enabled;
    private int baseVolume;
    private int fadeSeconds;
    private boolean combat;
    private boolean lowHealth;
    private boolean sprinting;
    private boolean sleeping;
    private boolean bosses;
    private boolean specialBiomes;
    private boolean jukebox;

    public SpotifyReactiveAudioScreen(class_437 parent) {
        super(class_2561.method_43471("screen.spotifycontrol.reactive.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // read on each init, so a preset or profile applied on a child screen shows on return
        SpotifyConfig config = SpotifyConfigManager.get();
        enabled = config.environmentalAudio;
        // Out-of-range stored values are clamped so each slider position stays within 0..1. The
        // clamped value is what save() later writes back.
        baseVolume = Math.clamp(config.spotifyVolumePercent, 0, 100);
        fadeSeconds = Math.clamp(config.environmentFadeSeconds, 1, 15);
        combat = config.reactiveCombat;
        lowHealth = config.reactiveLowHealth;
        sprinting = config.reactiveSprinting;
        sleeping = config.reactiveSleeping;
        bosses = config.reactiveBosses;
        specialBiomes = config.reactiveSpecialBiomes;
        jukebox = config.reactiveJukebox;
        int centerX = field_22789 / 2;
        int top = 46;
        // Each click flips the working flag and rebuilds the label from it.
        method_37063(class_4185.method_46430(enabledMessage(), button -> {
            enabled = !enabled;
            button.method_25355(enabledMessage());
        }).method_46434(centerX - 154, top, 308, 20).method_46431());

        method_37063(new BaseVolumeSlider(centerX - 154, top + 28, 308));
        method_37063(new FadeSlider(centerX - 154, top + 56, 308));
        // Passing this screen as the parent means init runs again on return and picks up any level
        // changes.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.spotifycontrol.reactive.levels"), button -> {
            save();
            field_22787.method_1507(new SpotifyEnvironmentLevelsScreen(this));
        }).method_46434(centerX - 154, top + 88, 308, 20).method_46431());

        // Toggle rows hold two 150-px buttons at centerX-154 and centerX+4, 308 px in total. The
        // last row fits three buttons (98, 100 and 98 px) with 6-px gaps: -154..-56, -50..50 and
        // 56..154.
        method_37063(toggle(centerX - 154, top + 116, 150, "Combat", () -> combat, value -> combat = value));
        method_37063(toggle(centerX + 4, top + 116, 150, "Low health", () -> lowHealth, value -> lowHealth = value));
        method_37063(toggle(centerX - 154, top + 140, 150, "Sprinting", () -> sprinting, value -> sprinting = value));
        method_37063(toggle(centerX + 4, top + 140, 150, "Sleeping", () -> sleeping, value -> sleeping = value));
        method_37063(toggle(centerX - 154, top + 164, 98, "Bosses", () -> bosses, value -> bosses = value));
        method_37063(toggle(centerX - 50, top + 164, 100, "Biomes", () -> specialBiomes, value -> specialBiomes = value));
        method_37063(toggle(centerX + 56, top + 164, 98, "Jukebox", () -> jukebox, value -> jukebox = value));

        method_37063(class_4185.method_46430(class_2561.method_43470("Custom Presets"), button -> {
            save();
            field_22787.method_1507(new SpotifyPresetScreen(this));
        }).method_46434(centerX - 154, top + 192, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("World/Server Profiles"), button -> {
            save();
            field_22787.method_1507(new SpotifyWorldProfilesScreen(this));
        }).method_46434(centerX + 4, top + 192, 150, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> {
            save();
            field_22787.method_1507(parent);
        }).method_46434(centerX - 75, top + 226, 150, 20).method_46431());
    }

    /**
     * The getter and setter wrap one field of this screen. A click flips the value through the
     * setter, then reads the getter again for the label, so the label always shows the stored
     * value.
     */
    private class_4185 toggle(
            int x,
            int y,
            int width,
            String label,
            BoolGetter getter,
            BoolSetter setter
    ) {
        return class_4185.method_46430(class_2561.method_43470(label + ": " + onOff(getter.get())), button -> {
            setter.set(!getter.get());
            button.method_25355(class_2561.method_43470(label + ": " + onOff(getter.get())));
        }).method_46434(x, y, width, 20).method_46431();
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private class_2561 enabledMessage() {
        return class_2561.method_43469(
                "screen.spotifycontrol.effects.environment",
                class_2561.method_43471(enabled ? "options.on" : "options.off")
        );
    }

    /**
     * Every working field is copied back before the config is persisted. settingsChanged runs
     * after the save.
     */
    private void save() {
        SpotifyConfig config = SpotifyConfigManager.get();
        config.environmentalAudio = enabled;
        config.spotifyVolumePercent = baseVolume;
        config.environmentFadeSeconds = fadeSeconds;
        config.reactiveCombat = combat;
        config.reactiveLowHealth = lowHealth;
        config.reactiveSprinting = sprinting;
        config.reactiveSleeping = sleeping;
        config.reactiveBosses = bosses;
        config.reactiveSpecialBiomes = specialBiomes;
        config.reactiveJukebox = jukebox;
        SpotifyConfigManager.save();
        SpotifyEnvironmentAudio.settingsChanged();
    }

    /**
     * Closing the screen also saves, the same as Done.
     */
    @Override
    public void method_25419() {
        save();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43471("screen.spotifycontrol.reactive.description"),
                field_22789 / 2, 32, 0xFFAAAAAA);
    }

    /**
     * Small boolean accessor interfaces; toggle receives lambdas over this screen's fields through
     * them.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BoolGetter {
        boolean get();
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BoolSetter {
        void set(boolean value);
    }

    /**
     * Maps the slider range 0..1 to a volume of 0..100 percent. The constructor calls the label
     * update so the percentage shows before the first drag.
     */
    @Environment(EnvType.CLIENT)
    private final class BaseVolumeSlider extends class_357 {
        private BaseVolumeSlider(int x, int y, int width) {
            super(x, y, width, 20, class_2561.method_43473(), baseVolume / 100.0);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43469("screen.spotifycontrol.config.volume", baseVolume));
        }

        @Override
        protected void method_25344() {
            // The value is rounded, not truncated, so 0.555 becomes 55.5 and then 56.
            baseVolume = (int) Math.round(field_22753 * 100);
            method_25346();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class FadeSlider extends class_357 {
        private FadeSlider(int x, int y, int width) {
            // Fade seconds 1..15 map onto 0..1 as (s-1)/14, so 8 s starts at 0.5.
            super(x, y, width, 20, class_2561.method_43473(), (fadeSeconds - 1) / 14.0);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43469("screen.spotifycontrol.reactive.fade", fadeSeconds));
        }

        @Override
        protected void method_25344() {
            // This is the inverse mapping: 0 gives 1 s, 0.5 gives 1+7 = 8 s and 1 gives 15 s.
            fadeSeconds = 1 + (int) Math.round(field_22753 * 14);
            method_25346();
        }
    }
}
