/*
 * Draws a radial quick menu of eight playback and navigation options around the album art, and
 * runs the chosen option only after its close animation ends. The ring eases outward over 190 ms,
 * and on each render while not closing the node nearest the pointer within 42 pixels becomes the
 * selection. Releasing the open-menu binding either latches the menu or begins closing with the
 * current selection. A latch happens on a quick tap with nothing hovered, after which a click
 * chooses. beginClose freezes the choice in closingSelection, and method_25393 calls finishClose
 * once 115 ms have passed, which switches screens and then fires the action.
 */
package dev.cylelin.spotifycontrol.client.screen;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.config.SpotifyConfigScreen;
import dev.cylelin.spotifycontrol.client.config.SpotifyProviderScreen;
import dev.cylelin.spotifycontrol.client.hud.AlbumArtCache;
import dev.cylelin.spotifycontrol.client.hud.HudTheme;
import dev.cylelin.spotifycontrol.client.keybind.SpotifyKeybinds;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9848;

@Environment(EnvType.CLIENT)
public final class MusiMenuRadialScreen extends class_437 {
    private static final long OPEN_DURATION_MS = 190L;
    private static final long CLOSE_DURATION_MS = 115L;
    /**
     * Base node box size; the selected node is drawn 8 pixels wider and 4 taller.
     */
    private static final int ITEM_WIDTH = 78;
    private static final int ITEM_HEIGHT = 24;
    /**
     * Distance from the centre to each node when fully open; the ring starts at radius 24 and
     * grows to this value.
     */
    private static final int ITEM_RADIUS = 91;

    private final class_437 parent;
    private final long openedAtMs = System.currentTimeMillis();
    /**
     * Index into NODES under the pointer, or -1 for none; recomputed on every render until closing
     * starts.
     */
    private int selected = -1;
    /**
     * Copy of selected taken when closing begins; finishClose runs the action at this index, and
     * -1 means return to parent with no action.
     */
    private int closingSelection = -1;
    private boolean closing;
    /**
     * True after a quick tap of the binding with nothing hovered; the menu then stays open until a
     * node is clicked or the binding is pressed again.
     */
    private boolean latched;
    private long closingAtMs;

    public MusiMenuRadialScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu Quick Menu"));
        this.parent = parent;
    }

    @Override
    public void method_25393() {
        // Closing is only completed here, so the action and screen change happen after the fade
        // has fully played.
        if (closing && System.currentTimeMillis() - closingAtMs >= CLOSE_DURATION_MS) {
            finishClose();
        }
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // A second press while latched dismisses with no action: selected is cleared first, so
        // beginClose copies -1.
        if (latched && SpotifyKeybinds.OPEN_RADIAL_MENU.method_1417(event)) {
            selected = -1;
            beginClose();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        // Releasing the binding decides between latching and closing; see
        // handleActivationReleased.
        if (SpotifyKeybinds.OPEN_RADIAL_MENU.method_1417(event)) {
            handleActivationReleased();
            return true;
        }
        return super.method_16803(event);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean consumed) {
        // Only a latched menu takes clicks, and only over a node; other clicks go to the default
        // handling.
        if (latched && selected >= 0) {
            beginClose();
            return true;
        }
        return super.method_25402(event, consumed);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // The binding may be a mouse button, so its release is treated exactly like a key release.
        if (SpotifyKeybinds.OPEN_RADIAL_MENU.method_1433(event)) {
            handleActivationReleased();
            return true;
        }
        return super.method_25406(event);
    }

    public boolean method_25421() {
        return false;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.currentTimeMillis();
        float visibility = visibility(now);
        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2;
        PlaybackState state = SpotifyClientState.get().getPlaybackState();
        SpotifyConfig config = SpotifyConfigManager.get();
        TrackInfo track = state.track();
        HudTheme.Colors theme = HudTheme.resolve(config, track);
        int accent = theme.accent();
        int background = theme.background();
        if (!config.privacyMode) {
            AlbumArtCache.request(track);
        }

        // Dims everything behind the menu with black whose alpha rises to 92 as visibility reaches
        // 1.
        graphics.method_25294(0, 0, field_22789, field_22790, class_9848.method_61330(Math.round(92 * visibility), 0));

        float open = easeOutCubic(Math.clamp((now - openedAtMs) / (float) OPEN_DURATION_MS, 0.0F, 1.0F));
        // The radius eases from 24 to 91 while opening, then shrinks with visibility while
        // closing; e.g. at open = 0.5 it is 24 + 67 * 0.5 = 57.5 before the visibility factor.
        float radius = (24.0F + (ITEM_RADIUS - 24.0F) * open) * visibility;
        // The selection is frozen once closing begins, so the highlighted node stays the one whose
        // action will run.
        if (!closing) {
            selected = findSelection(mouseX, mouseY, centerX, centerY, radius);
        }
        int visibleSelection = closing ? closingSelection : selected;

        // Connector dots are drawn in their own first pass so every node box paints over all of
        // them.
        for (int index = 0; index < NODES.length; index++) {
            Node node = NODES[index];
            double radians = Math.toRadians(node.degrees);
            int nodeX = Math.round(centerX + (float) Math.cos(radians) * radius);
            int nodeY = Math.round(centerY + (float) Math.sin(radians) * radius);
            drawConnector(graphics, centerX, centerY, nodeX, nodeY, accent, visibility, index == visibleSelection);
        }

        for (int index = 0; index < NODES.length; index++) {
            Node node = NODES[index];
            double radians = Math.toRadians(node.degrees);
            int nodeX = Math.round(centerX + (float) Math.cos(radians) * radius);
            int nodeY = Math.round(centerY + (float) Math.sin(radians) * radius);
            boolean active = index == visibleSelection;
            drawNode(graphics, node, nodeX, nodeY, active, visibility, accent, background, state, config, now);
        }

        drawCenter(graphics, centerX, centerY, visibility, accent, background, state, config);
        String key = SpotifyKeybinds.OPEN_RADIAL_MENU.method_16007().getString();
        // While closing, the hint shows the chosen option's label, or "Closing" for no choice;
        // otherwise it explains the hold or latched usage.
        String hint = closing
            ? (closingSelection < 0 ? "Closing" : label(NODES[closingSelection].action, state, config))
            : (latched ? "Click an option • " + key + " to close" : "Hold " + key + " • move • release");
        // Placed 122 pixels below the centre but never closer than 14 pixels to the bottom edge.
        graphics.method_27534(field_22793, class_2561.method_43470(hint), centerX, Math.min(field_22790 - 14, centerY + 122),
            class_9848.method_61330(Math.round(215 * visibility), 0xFFFFFF));
    }

    private void drawNode(class_332 graphics, Node node, int centerX, int centerY, boolean selected, float visibility,
                          int accent, int background, PlaybackState state, SpotifyConfig config, long now) {
        // breathe swings between 0 and 1 on sin(now / 105), a period of about 660 ms, pulsing the
        // selected glow alpha between 55 and 90.
        float breathe = selected ? 0.5F + 0.5F * (float) Math.sin(now / 105.0D) : 0.0F;
        int width = ITEM_WIDTH + (selected ? 8 : 0);
        int height = ITEM_HEIGHT + (selected ? 4 : 0);
        int left = centerX - width / 2;
        int top = centerY - height / 2;
        int alpha = Math.round((selected ? 235 : 190) * visibility);

        if (selected) {
            int glow = Math.round((55 + 35 * breathe) * visibility);
            // Three layers give the look: a glow 3 pixels out, an accent border 1 pixel out, then
            // the background fill.
            fillRoundedRect(graphics, left - 3, top - 3, left + width + 3, top + height + 3, 8, class_9848.method_61330(glow, accent));
        }
        fillRoundedRect(graphics, left - 1, top - 1, left + width + 1, top + height + 1, 7,
            class_9848.method_61330(Math.round((selected ? 255 : 135) * visibility), accent));
        fillRoundedRect(graphics, left, top, left + width, top + height, 6, class_9848.method_61330(alpha, background));

        int iconColor = class_9848.method_61330(Math.round(255 * visibility), selected ? 0xFFFFFF : accent);
        int textColor = class_9848.method_61330(Math.round((selected ? 255 : 215) * visibility), 0xFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43470(icon(node, state, config)), left + 14, centerY - 4, iconColor);
        // The label is trimmed to the box width minus 27 pixels, leaving room for the icon centred
        // at left + 14 and text starting at left + 25.
        String label = field_22793.method_27523(label(node.action, state, config), width - 27);
        graphics.method_51433(field_22793, label, left + 25, centerY - 4, textColor, selected);
    }

    private void drawCenter(class_332 graphics, int centerX, int centerY, float visibility, int accent,
                            int background, PlaybackState state, SpotifyConfig config) {
        // A 60-pixel accent disc under a 56-pixel background disc inset by 2 leaves a 2-pixel ring
        // around the 48-pixel artwork.
        int outerSize = 60;
        int artSize = 48;
        fillCircle(graphics, centerX - outerSize / 2, centerY - outerSize / 2, outerSize,
            class_9848.method_61330(Math.round(225 * visibility), accent));
        fillCircle(graphics, centerX - outerSize / 2 + 2, centerY - outerSize / 2 + 2, outerSize - 4,
            class_9848.method_61330(Math.round(245 * visibility), background));

        TrackInfo track = state.track();
        // Artwork is drawn only with privacy mode off and art cached for this track id; otherwise
        // a note glyph stands in.
        if (!config.privacyMode && track.hasTrack() && AlbumArtCache.hasArtFor(track.id())) {
            blitCircularArtwork(graphics, centerX - artSize / 2, centerY - artSize / 2, artSize);
        } else {
            graphics.method_27534(field_22793, class_2561.method_43470("♫"), centerX, centerY - 4,
                class_9848.method_61330(Math.round(255 * visibility), accent));
        }

        if (track.hasTrack() && !config.privacyMode) {
            // The title is trimmed to 116 pixels and drawn 34 pixels below the centre, just under
            // the disc.
            String title = field_22793.method_27523(track.name(), 116);
            graphics.method_27534(field_22793, class_2561.method_43470(title), centerX, centerY + 34,
                class_9848.method_61330(Math.round(225 * visibility), 0xFFFFFF));
        }
    }

    private void drawConnector(class_332 graphics, int fromX, int fromY, int toX, int toY, int accent,
                               float visibility, boolean selected) {
        // Five 2x2 dots at 30% to 70% of the way from the centre to the node leave gaps at both
        // ends; alpha is 135 for the selected node and 45 otherwise.
        for (int step = 3; step <= 7; step++) {
            float progress = step / 10.0F;
            int x = Math.round(fromX + (toX - fromX) * progress);
            int y = Math.round(fromY + (toY - fromY) * progress);
            int alpha = Math.round((selected ? 135 : 45) * visibility);
            graphics.method_25294(x - 1, y - 1, x + 1, y + 1, class_9848.method_61330(alpha, accent));
        }
    }

    /**
     * Uses the current animated radius, so hit testing matches what is drawn. The strict
     * comparison means an equal-distance tie keeps the lower index.
     */
    private int findSelection(int mouseX, int mouseY, int centerX, int centerY, float radius) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int index = 0; index < NODES.length; index++) {
            double radians = Math.toRadians(NODES[index].degrees);
            double nodeX = centerX + Math.cos(radians) * radius;
            double nodeY = centerY + Math.sin(radians) * radius;
            double distance = Math.hypot(mouseX - nodeX, mouseY - nodeY);
            if (distance < 42.0D && distance < bestDistance) {
                best = index;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A second call is ignored, so the first close time and selection stay in force.
     */
    private void beginClose() {
        if (closing) {
            return;
        }
        closing = true;
        closingSelection = selected;
        closingAtMs = System.currentTimeMillis();
    }

    /**
     * A release within 220 ms of opening with nothing hovered counts as a tap and latches; e.g. a
     * 150 ms tap latches, while a 300 ms hold or any release over a node begins closing. Once
     * latched or closing, later releases are ignored.
     */
    private void handleActivationReleased() {
        if (closing || latched) {
            return;
        }
        long heldMs = System.currentTimeMillis() - openedAtMs;
        if (heldMs < 220L && selected < 0) {
            latched = true;
            return;
        }
        beginClose();
    }

    /**
     * Settings and provider replace this menu with their own screens, given parent to return to.
     * Every other outcome returns to parent first and then sends the playback, volume (plus or
     * minus 5) or HUD request.
     */
    private void finishClose() {
        Action action = closingSelection < 0 ? null : NODES[closingSelection].action;
        if (action == Action.SETTINGS) {
            field_22787.method_1507(new SpotifyConfigScreen(parent));
            return;
        }
        if (action == Action.PROVIDER) {
            field_22787.method_1507(new SpotifyProviderScreen(parent, false));
            return;
        }
        field_22787.method_1507(parent);
        if (action == null) {
            return;
        }
        switch (action) {
            case PLAYBACK -> SpotifyKeybinds.requestTogglePlayback();
            case NEXT -> SpotifyKeybinds.requestNextTrack();
            case PREVIOUS -> SpotifyKeybinds.requestPreviousTrack();
            case VOLUME_UP -> SpotifyKeybinds.changeVolume(5);
            case VOLUME_DOWN -> SpotifyKeybinds.changeVolume(-5);
            case HUD -> SpotifyKeybinds.toggleMiniPlayer();
            case PROVIDER, SETTINGS -> {
            }
        }
    }

    /**
     * The opening ease is multiplied by a quadratic close fade; e.g. fully open and 57.5 ms into
     * the 115 ms close, close = 0.5 and visibility = 1 - 0.25 = 0.75.
     */
    private float visibility(long now) {
        float opening = easeOutCubic(Math.clamp((now - openedAtMs) / (float) OPEN_DURATION_MS, 0.0F, 1.0F));
        if (!closing) {
            return opening;
        }
        float close = Math.clamp((now - closingAtMs) / (float) CLOSE_DURATION_MS, 0.0F, 1.0F);
        return opening * (1.0F - close * close);
    }

    /**
     * Computes 1 - (1 - t)^3, fast at first and slow at the end; t = 0.5 gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse;
    }

    private static String label(Action action, PlaybackState state, SpotifyConfig config) {
        return switch (action) {
            case PLAYBACK -> state.playing() ? "Pause" : "Play";
            case NEXT -> "Next";
            case PREVIOUS -> "Previous";
            case VOLUME_UP -> "Volume +";
            case VOLUME_DOWN -> "Volume −";
            case HUD -> config.showMiniPlayer ? "Hide HUD" : "Show HUD";
            case PROVIDER -> "Provider";
            case SETTINGS -> "Settings";
        };
    }

    /**
     * Playback and HUD icons follow the current state; every other node uses its fixed glyph.
     */
    private static String icon(Node node, PlaybackState state, SpotifyConfig config) {
        return switch (node.action) {
            case PLAYBACK -> state.playing() ? "‖" : "▶";
            case HUD -> config.showMiniPlayer ? "◉" : "○";
            default -> node.icon;
        };
    }

    /**
     * Fills one 1-pixel row at a time, with the half-width from the circle equation at the row's
     * middle; e.g. diameter 60, top row offset -29.5 gives sqrt(900 - 870.25) ≈ 5.45, so halfWidth
     * 5.
     */
    private static void fillCircle(class_332 graphics, int x, int y, int diameter, int color) {
        float radius = diameter / 2.0F;
        float centerY = y + radius;
        for (int row = 0; row < diameter; row++) {
            float offsetY = y + row + 0.5F - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0.0F, radius * radius - offsetY * offsetY));
            int centerX = x + diameter / 2;
            graphics.method_25294(centerX - halfWidth, y + row, centerX + halfWidth + 1, y + row + 1, color);
        }
    }

    /**
     * The corner radius is clamped to half the smaller side, and rows within it of the top or
     * bottom are inset along the curve; e.g. radius 6, row 0: dy = 5.5, sqrt(36 - 30.25) ≈ 2.4
     * truncates to 2, so inset 4.
     */
    private static void fillRoundedRect(class_332 graphics, int left, int top, int right, int bottom, int radius,
                                        int color) {
        int height = bottom - top;
        int safeRadius = Math.clamp(radius, 0, Math.min((right - left) / 2, height / 2));
        for (int row = 0; row < height; row++) {
            int edgeDistance = Math.min(row, height - 1 - row);
            int inset = 0;
            if (edgeDistance < safeRadius) {
                float dy = safeRadius - edgeDistance - 0.5F;
                inset = Math.max(0, safeRadius - (int) Math.sqrt(Math.max(0.0F, safeRadius * safeRadius - dy * dy)));
            }
            graphics.method_25294(left + inset, top + row, right - inset, top + row + 1, color);
        }
    }

    /**
     * Copies the album texture row by row, cropping each row to the circle so the square art looks
     * round. The source offsets equal the screen offsets because the texture is sampled as size by
     * size.
     */
    private static void blitCircularArtwork(class_332 graphics, int x, int y, int size) {
        float radius = size / 2.0F;
        float centerY = y + radius;
        for (int row = 0; row < size; row++) {
            float offsetY = y + row + 0.5F - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0.0F, radius * radius - offsetY * offsetY));
            int inset = Math.max(0, size / 2 - halfWidth);
            int stripWidth = Math.max(1, size - inset * 2);
            graphics.method_25290(class_10799.field_56883, AlbumArtCache.textureId(),
                x + inset, y + row,
                inset, row,
                stripWidth, 1,
                size, size);
        }
    }

    /**
     * This route returns straight to parent without the close animation and without running any
     * action.
     */
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Angles are in screen space where y grows downward, so -90 is straight up and 90 straight
     * down; array order defines the indices held in selected and closingSelection.
     */
    private static final Node[] NODES = {
        new Node(-90.0, Action.PLAYBACK, "▶"),
        new Node(-30.0, Action.NEXT, "⏭"),
        new Node(0.0, Action.VOLUME_UP, "+"),
        new Node(30.0, Action.HUD, "◈"),
        new Node(90.0, Action.PROVIDER, "◎"),
        new Node(150.0, Action.SETTINGS, "⚙"),
        new Node(180.0, Action.VOLUME_DOWN, "−"),
        new Node(210.0, Action.PREVIOUS, "⏮")
    };

    @Environment(EnvType.CLIENT)
    private record Node(double degrees, Action action, String icon) {
    }

    @Environment(EnvType.CLIENT)
    private enum Action {
        PLAYBACK,
        NEXT,
        VOLUME_UP,
        HUD,
        PROVIDER,
        SETTINGS,
        VOLUME_DOWN,
        PREVIOUS
    }
}
