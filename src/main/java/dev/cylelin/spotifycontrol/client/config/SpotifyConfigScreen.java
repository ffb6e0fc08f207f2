/*
 * Main settings hub: two toggle buttons hold pending copies of the mini-player and keybind-help
 * flags, and the other buttons hand sub-screens, constructed with this screen as parent, to
 * method_1507. The constructor copies the two flags from the config, and only save() writes them
 * back. save() runs on Done, on method_25419 and before the provider screen is opened. The other
 * sub-screen buttons skip it, so toggles changed here stay pending while those pages are open.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyConfigScreen extends class_437 {
    private final class_437 parent;
    /**
     * Working copy of config.showMiniPlayer. Clicks change only this field until save() copies it
     * back, and showKeybindHelp below follows the same rule for config.showHudKeybindHelp.
     */
    private boolean showHud;
    private boolean showKeybindHelp;

    public SpotifyConfigScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu Settings"));
        this.parent = parent;
        var config = SpotifyConfigManager.get();
        // Read only here, not in method_25426, so rebuilding the buttons keeps any pending values
        // instead of reloading them from the config.
        showHud = config.showMiniPlayer;
        showKeybindHelp = config.showHudKeybindHelp;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // Full rows are 308 wide starting at centerX - half. Two-column rows put a 150-wide button
        // at centerX - 154 and another at centerX + 4, leaving an 8-pixel gap. For example, with
        // centerX 200 they span 46..196 and 204..354.
        int half = 154;
        int y = 40;

        // Flips only the local field and rebuilds the label from it; the config is not touched
        // until save().
        method_37063(class_4185.method_46430(showHudMessage(), button -> {
            showHud = !showHud;
            button.method_25355(showHudMessage());
        }).method_46434(centerX - half, y, 150, 20).method_46431());

        method_37063(class_4185.method_46430(keybindHelpMessage(), button -> {
            showKeybindHelp = !showKeybindHelp;
            button.method_25355(keybindHelpMessage());
        }).method_46434(centerX + 4, y, 150, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Appearance & Lyrics"), button ->
                        field_22787.method_1507(new SpotifyEffectsScreen(this)))
                .method_46434(centerX - half, y + 30, 308, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Positioning"), button ->
                        field_22787.method_1507(new SpotifyLyricsPositionScreen(this)))
                .method_46434(centerX - half, y + 54, 308, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Features & Privacy"), button ->
                        field_22787.method_1507(new SpotifyFeaturesScreen(this)))
                .method_46434(centerX - half, y + 78, 308, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Reactive Audio"), button ->
                        field_22787.method_1507(new SpotifyReactiveAudioScreen(this)))
                .method_46434(centerX - half, y + 102, 150, 20)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Playback & Devices"), button ->
                        field_22787.method_1507(new SpotifyPlaybackScreen(this)))
                .method_46434(centerX + 4, y + 102, 150, 20)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Automation & Profiles"), button ->
                        field_22787.method_1507(new SpotifyAutomationScreen(this)))
                .method_46434(centerX - half, y + 126, 150, 20)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Diagnostics"), button ->
                        field_22787.method_1507(new SpotifyDiagnosticsScreen(this)))
                .method_46434(centerX + 4, y + 126, 150, 20)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Listening Statistics"), button ->
                        field_22787.method_1507(new SpotifyStatisticsScreen(this)))
                .method_46434(centerX - half, y + 150, 150, 20)
                .method_46431());

        // Saves pending toggles before leaving for the provider screen
        method_37063(class_4185.method_46430(class_2561.method_43470("Music Provider"), button -> {
            save();
            field_22787.method_1507(new SpotifyProviderScreen(this, false));
        }).method_46434(centerX + 4, y + 150, 150, 20).method_46431());

        // Done sits 34 pixels below the last two-column row, at y + 184 = 224. It saves before
        // handing the parent to method_1507.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> close())
                .method_46434(centerX - 75, y + 184, 150, 20)
                .method_46431());
    }

    private class_2561 showHudMessage() {
        return class_2561.method_43470("Media player: " + (showHud ? "ON" : "OFF"));
    }

    private class_2561 keybindHelpMessage() {
        return class_2561.method_43470("Keybind help: " + (showKeybindHelp ? "ON" : "OFF"));
    }

    /**
     * Copies both pending flags into the config object from SpotifyConfigManager.get() and then
     * persists it.
     */
    private void save() {
        var config = SpotifyConfigManager.get();
        config.showMiniPlayer = showHud;
        config.showHudKeybindHelp = showKeybindHelp;
        SpotifyConfigManager.save();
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
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Title at y 18 with a grey subtitle at 28, just above the first button row at 40.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 18, -1);
        context.method_25300(this.field_22793, "Player, lyrics, audio, and provider settings", this.field_22789 / 2, 28, 0xFF999999);
    }
}
