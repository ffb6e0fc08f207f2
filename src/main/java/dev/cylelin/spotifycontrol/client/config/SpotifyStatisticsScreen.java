/*
 * Shows listening statistics for reading only. Every frame it takes a fresh ListeningStatistics
 * snapshot and draws five lines of text, so the figures update while the screen is open. Both the
 * Done button and closing return to the parent.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.stats.ListeningStatistics;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyStatisticsScreen extends class_437 {
    private final class_437 parent;

    public SpotifyStatisticsScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu Listening Statistics"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 75, 152, 150, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // The snapshot is fetched on every render rather than once in init, so the values are
        // never stale.
        ListeningStatistics.Snapshot snapshot = ListeningStatistics.snapshot();
        int x = field_22789 / 2 - 154;
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFFFF);
        draw(graphics, x, 48, "Listening time: " + duration(snapshot.listeningMs()));
        draw(graphics, x, 66, "Tracks played: " + snapshot.plays());
        draw(graphics, x, 84, "Unique tracks: " + snapshot.uniqueTracks());
        draw(graphics, x, 102, "Top provider: " + snapshot.topProvider());
        draw(graphics, x, 120, "Most listened: " + snapshot.topTrack());
    }

    /**
     * Each line is cut to 308 px, the same width as the block centred at width/2-154, so a long
     * track name cannot run past it.
     */
    private void draw(class_332 graphics, int x, int y, String text) {
        graphics.method_51433(field_22793, field_22793.method_27523(text, 308), x, y, 0xFFCCCCCC, false);
    }

    /**
     * Whole minutes are floored, then split into hours and minutes. 3,725,000 ms is 62 minutes,
     * giving "1h 2m"; anything under a minute gives "0h 0m".
     */
    private static String duration(long milliseconds) {
        long minutes = milliseconds / 60000L;
        return minutes / 60L + "h " + (minutes % 60L) + "m";
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
