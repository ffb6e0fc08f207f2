/*
 * Shows three on/off feature switches and a link to the LAN remote screen. The switches act on
 * local copies of three config flags. Each toggle button reads and writes its flag through a
 * getter and setter lambda, so one helper serves all three. The copies are written back and
 * persisted by save(), which runs before opening the LAN screen and whenever this screen closes.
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
public final class SpotifyFeaturesScreen extends class_437 {
    private final class_437 parent;
    /**
     * Local copies, loaded in the constructor; clicking a toggle changes only these until save()
     * runs.
     */
    private boolean statistics;
    private boolean presence;
    private boolean privacy;

    public SpotifyFeaturesScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu Features & Privacy"));
        this.parent = parent;
        SpotifyConfig config = SpotifyConfigManager.get();
        statistics = config.listeningStatistics;
        presence = config.multiplayerPresence;
        privacy = config.privacyMode;
    }

    @Override
    protected void method_25426() {
        int center = field_22789 / 2;
        int left = center - 154;
        int y = 42;
        // The two half-width buttons sit at center-154 and center+4, each 150 wide, leaving an
        // 8-pixel gap inside the 308-pixel column.
        method_37063(toggle(left, y, 150, "Listening statistics", () -> statistics, value -> statistics = value));
        method_37063(toggle(center + 4, y, 150, "Multiplayer presence", () -> presence, value -> presence =
                value));
        method_37063(toggle(left, y + 24, 308, "Streamer / privacy mode", () -> privacy, value -> privacy =
                value));
        method_37063(class_4185
                .method_46430(class_2561.method_43470("LAN phone remote"), button -> {
                    // Saves first so the toggles are not lost when the LAN screen later returns
                    // here.
                    save();
                    field_22787.method_1507(new SpotifyLanRemoteScreen(this));
                }).method_46434(left, y + 48, 308, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> close())
                .method_46434(center - 75, y + 82, 150, 20).method_46431());
    }

    private class_4185 toggle(int x, int y, int width, String label, BoolGetter getter, BoolSetter setter) {
        // The label is built from the getter; a click flips the value via the setter, then reads
        // the getter again so the button text matches the new state.
        return class_4185.method_46430(class_2561.method_43470(label + ": " + (getter.get() ? "ON" : "OFF")), button -> {
            setter.set(!getter.get());
            button.method_25355(class_2561.method_43470(label + ": " + (getter.get() ? "ON" : "OFF")));
        }).method_46434(x, y, width, 20).method_46431();
    }

    private void save() {
        SpotifyConfig config = SpotifyConfigManager.get();
        config.listeningStatistics = statistics;
        config.multiplayerPresence = presence;
        config.privacyMode = privacy;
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
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFFFF);
        graphics.method_25300(field_22793,
                "Privacy mode hides artwork, lyrics, titles, statistics, and presence.", field_22789 / 2, 28,
                0xFF999999);
    }

    /**
     * Lets toggle() read and write a screen field through a lambda without knowing which field it
     * is.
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
}
