/*
 * Builds a settings page with three on/off buttons for the auto-pause flags in SpotifyConfig. Two
 * more buttons hand new preset and world-profile screens, each given this one as parent, to
 * method_1507, and a Done button passes the parent back. Each toggle reads and writes its flag
 * through a getter/setter lambda pair and saves the config on every click. Leaving through Done or
 * method_25419 saves once more before the parent is passed back.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyAutomationScreen extends class_437 {
    private final class_437 parent;

    public SpotifyAutomationScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu Automation & Profiles"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Fetched once per method_25426 call and captured by every toggle lambda, so each click
        // writes to the object obtained here before SpotifyConfigManager.save() runs.
        SpotifyConfig config = SpotifyConfigManager.get();
        int centerX = this.field_22789 / 2;
        int y = 42;

        // Toggle rows start at y = 42 and are 26 pixels apart (42, 68, 94). The navigation buttons
        // follow at 128 and 154, and Done at 192. The 308-wide rows are centred by the 154 offset.
        method_37063(toggle(centerX, y, "Pause while game is paused", () -> config.autoPauseWhenGamePaused, value -> config.autoPauseWhenGamePaused = value));
        method_37063(toggle(centerX, y + 26, "Pause while game is unfocused", () -> config.autoPauseWhenUnfocused, value -> config.autoPauseWhenUnfocused = value));
        method_37063(toggle(centerX, y + 52, "Pause on player death", () -> config.autoPauseOnDeath, value -> config.autoPauseOnDeath = value));

        method_37063(class_4185.method_46430(class_2561.method_43470("Custom Reactive Presets"), button ->
                        field_22787.method_1507(new SpotifyPresetScreen(this)))
                .method_46434(centerX - 154, y + 86, 308, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("World & Server Profiles"), button ->
                        field_22787.method_1507(new SpotifyWorldProfilesScreen(this)))
                .method_46434(centerX - 154, y + 112, 308, 20)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> close())
                .method_46434(centerX - 75, y + 150, 150, 20)
                .method_46431());
    }

    /**
     * The label is built from the getter both at creation and after each click, so the text shown
     * always matches the value the setter stored. A click flips the flag, relabels this button,
     * then saves.
     */
    private class_4185 toggle(int centerX, int y, String label, BoolGetter getter, BoolSetter setter) {
        return class_4185.method_46430(class_2561.method_43470(label + ": " + onOff(getter.get())), button -> {
            setter.set(!getter.get());
            button.method_25355(class_2561.method_43470(label + ": " + onOff(getter.get())));
            SpotifyConfigManager.save();
        }).method_46434(centerX - 154, y, 308, 20).method_46431();
    }

    private void close() {
        SpotifyConfigManager.save();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, -1);
    }

    @Override
    public void method_25419() {
        close();
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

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
}
