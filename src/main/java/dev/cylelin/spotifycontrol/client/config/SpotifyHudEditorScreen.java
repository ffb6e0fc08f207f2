/*
 * Lets the user drag two placeholder boxes standing for the media player and the lyrics, then
 * saves their positions as config anchors. Mouse press picks a drag target and remembers where
 * inside the box it was grabbed, mouse drag moves that target with screen-edge clamping, and
 * release ends the drag. For the classic disc style, the player box is drawn at an inset from its
 * stored anchor and uses a smaller size. The helper methods hide that difference from the drag and
 * draw code.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_9848;

@Environment(EnvType.CLIENT)
public final class SpotifyHudEditorScreen extends class_437 {
    /**
     * Player width used for the stored anchor; clamping keeps this full footprint on screen even
     * when a smaller visible box is drawn.
     */
    private static final int PLAYER_FOOTPRINT_WIDTH = 220;
    private static final int PLAYER_HEIGHT = 98;
    private static final int COMPACT_WIDTH = 108;
    private static final int COMPACT_HEIGHT = 124;
    private static final int LYRICS_WIDTH = 220;
    private static final int LYRICS_HEIGHT = 52;
    /**
     * Space reserved below the player box when clamping Y, so the box plus this strip stays on
     * screen.
     */
    private static final int QUEUE_HINT_HEIGHT = 12;

    private final class_437 parent;
    /**
     * Stored anchor, not necessarily the drawn left edge; see visiblePlayerX().
     */
    private int playerX;
    private int playerY;
    private int lyricsX;
    private int lyricsY;

    @Environment(EnvType.CLIENT)
    private enum DragTarget {NONE, PLAYER, LYRICS}

    /**
     * Set on press and cleared on release; drag events only move a box while this names one.
     */
    private DragTarget dragging = DragTarget.NONE;
    private int dragOffsetX;
    private int dragOffsetY;

    public SpotifyHudEditorScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu HUD Editor"));
        this.parent = parent;
        SpotifyConfig config = SpotifyConfigManager.get();
        this.playerX = config.hudAnchorX;
        this.playerY = config.hudAnchorY;
        this.lyricsX = config.lyricsAnchorX;
        this.lyricsY = config.lyricsAnchorY;
    }

    @Override
    protected void method_25426() {
        // A negative X means no position has been stored yet, so the player is placed 8 pixels
        // from the right edge, e.g. width 854 gives 854 - 220 - 8 = 626.
        if (playerX < 0) {
            playerX = Math.max(0, field_22789 - PLAYER_FOOTPRINT_WIDTH - 8);
        }
        // An unset lyrics anchor is placed at the player's X, 5 pixels above it and at least 8
        // from the top, e.g. playerY 100 gives 43.
        if (lyricsX < 0 || lyricsY < 0) {
            lyricsX = playerX;
            lyricsY = Math.max(8, playerY - LYRICS_HEIGHT - 5);
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Save & Done"), button -> close())
                .method_46434(field_22789 / 2 - 75, field_22790 - 28, 150, 20)
                .method_46431());
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        int visibleX = visiblePlayerX();
        // The player is tested first, so where the boxes overlap the player wins.
        if (inside(mouseX, mouseY, visibleX, playerY, playerWidth(), playerHeight())) {
            dragging = DragTarget.PLAYER;
            // Remembering the grab offset keeps the same point of the box under the cursor while
            // dragging.
            dragOffsetX = mouseX - visibleX;
            dragOffsetY = mouseY - playerY;
            return true;
        }
        if (inside(mouseX, mouseY, lyricsX, lyricsY, LYRICS_WIDTH, LYRICS_HEIGHT)) {
            dragging = DragTarget.LYRICS;
            dragOffsetX = mouseX - lyricsX;
            dragOffsetY = mouseY - lyricsY;
            return true;
        }
        // Clicks outside both boxes go to the base handler, which is how the Save & Done button
        // still works.
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        if (dragging == DragTarget.PLAYER) {
            int visibleInset = visiblePlayerInset();
            // The drawn box is clamped to the screen first, then converted back to an anchor by
            // removing the inset and clamped so the full 220-wide footprint fits. For classic disc
            // on width 854, dropping the visible box at x 50 gives anchor 0, so it is then drawn
            // at 112.
            int visibleX =
                    Math.clamp(mouseX - dragOffsetX, 0, Math.max(0, field_22789 - playerWidth()));
            playerX = Math.clamp(visibleX - visibleInset, 0, Math.max(0, field_22789 - PLAYER_FOOTPRINT_WIDTH));
            playerY = Math.clamp(mouseY - dragOffsetY, 0,
                    Math.max(0, field_22790 - playerHeight() - QUEUE_HINT_HEIGHT));
            return true;
        }
        if (dragging == DragTarget.LYRICS) {
            lyricsX = Math.clamp(mouseX - dragOffsetX, 0, Math.max(0, field_22789 - LYRICS_WIDTH));
            lyricsY = Math.clamp(mouseY - dragOffsetY, 0, Math.max(0, field_22790 - LYRICS_HEIGHT));
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Any release ends the drag, even one that started outside the boxes.
        dragging = DragTarget.NONE;
        return super.method_25406(click);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        int accent = SpotifyConfigManager.get().accentRgb();
        drawBox(graphics, visiblePlayerX(), playerY, playerWidth(), playerHeight(), accent, "MEDIA PLAYER");
        drawBox(graphics, lyricsX, lyricsY, LYRICS_WIDTH, LYRICS_HEIGHT, accent, "LYRICS");
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFFFF);
        graphics.method_25300(field_22793, "Drag either highlighted area, then save.", field_22789 / 2, 23,
                0xFFAAAAAA);
    }

    private void drawBox(class_332 graphics, int x, int y, int boxWidth, int boxHeight, int accent, String label) {
        // The first fill reaches 2 pixels past the box on each side; the dark fill drawn over it
        // leaves only a 2-pixel accent frame.
        graphics.method_25294(x - 2, y - 2, x + boxWidth + 2, y + boxHeight + 2, class_9848.method_61330(220, accent));
        graphics.method_25294(x, y, x + boxWidth, y + boxHeight, class_9848.method_61324(175, 18, 18, 18));
        // The label is centred horizontally and raised by 4 to sit roughly mid-height.
        graphics.method_25300(field_22793, label, x + boxWidth / 2, y + boxHeight / 2 - 4, 0xFFFFFFFF);
    }

    // The classic disc style draws its visible part offset to the right of the stored anchor.
    private int visiblePlayerInset() {
        return "classic_disc".equals(SpotifyConfigManager.get().mediaPlayerStyle) ? 112 : 0;
    }

    private int visiblePlayerX() {
        return playerX + visiblePlayerInset();
    }

    private int playerWidth() {
        // Style is read from the config on each call, so the width, height and inset all follow
        // the current setting together.
        return "classic_disc".equals(SpotifyConfigManager.get().mediaPlayerStyle) ? COMPACT_WIDTH : PLAYER_FOOTPRINT_WIDTH;
    }

    private int playerHeight() {
        return "classic_disc".equals(SpotifyConfigManager.get().mediaPlayerStyle) ? COMPACT_HEIGHT : PLAYER_HEIGHT;
    }

    private static boolean inside(
            int mouseX, int mouseY, int x, int y, int boxWidth, int boxHeight) {
        // Edges are inclusive, so a 220-wide box at x 10 accepts clicks from 10 through 230.
        return mouseX >= x
                && mouseX <= x + boxWidth
                && mouseY >= y
                && mouseY <= y + boxHeight;
    }

    private void save() {
        SpotifyConfig config = SpotifyConfigManager.get();
        config.hudAnchorX = playerX;
        config.hudAnchorY = playerY;
        // Saving from this editor always switches lyrics to custom positioning, so the dragged
        // anchors are used.
        config.lyricsPositionMode = "custom";
        config.lyricsAnchorX = lyricsX;
        config.lyricsAnchorY = lyricsY;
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
}
