/*
 * Draws a music mini player on the HUD each frame. The player has album art or a spinning disc,
 * track text, a timestamp and progress bar, control icons with optional key labels, a
 * hold-to-reveal queue, a spectrum visualizer and synced lyrics. render is the single entry point:
 * it reads the config and playback state, picks a layout from mediaPlayerStyle, and either draws
 * the wide panel itself or hands off to renderClassicDisc. Both paths feed the same queue,
 * visualizer and lyrics helpers. Static fields carry animation state from one call to the next:
 * the song-change start time, the queue reveal fraction, the disc angle and their last-step
 * timestamps. Each frame also tells AlbumArtCache, LyricsCache and SpotifyQueueCache what to load,
 * passing TrackInfo.EMPTY when nothing should be shown.
 */
package dev.cylelin.spotifycontrol.client.hud;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.audio.LiveAudioAnalyzer;
import dev.cylelin.spotifycontrol.client.keybind.SpotifyKeybinds;
import dev.cylelin.spotifycontrol.client.lyrics.LyricsCache;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.QueueTrack;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

/**
 * Static-only HUD renderer; the private constructor prevents instances.
 */
@Environment(EnvType.CLIENT)
public final class SpotifyMiniPlayerHud {
    /**
     * Layout constants in the same units as the screen width. The classic-disc card and the lyrics
     * inset both derive from PANEL_WIDTH minus COMPACT_DISC_WIDTH (220 - 108 = 112).
     */
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 98;
    private static final int ART_SIZE = 48;
    private static final int PADDING = 8;
    /**
     * QUEUE_HEIGHT is the fully revealed queue box; the panel lifts by QUEUE_HEIGHT + 4 when it
     * opens. QUEUE_HINT_HEIGHT is reserved below the player when clamping the anchor Y.
     */
    private static final int QUEUE_HEIGHT = 72;
    private static final int QUEUE_HINT_HEIGHT = 12;
    private static final int COMPACT_DISC_WIDTH = 108;
    /**
     * Minimum classic-disc card height when a source line is shown; compactDiscHeight uses 10 less
     * when there is none.
     */
    private static final int COMPACT_DISC_BASE_HEIGHT = 124;
    /**
     * Matches runs of non-whitespace, so hop-up layout treats each run as one word and replaces
     * any spacing between runs with one measured space.
     */
    private static final Pattern LYRIC_WORD = Pattern.compile("\\S+");

    /**
     * Compared each frame with the current track id; a mismatch restarts the song-change timer.
     */
    private static String animatedTrackId = "";
    /**
     * Start time of the song-change animation; marquee scrolling also waits 900 ms after it.
     */
    private static long animationStartedMs;
    /**
     * Queue reveal fraction in 0..1, stepped by updateQueueAnimation and eased with smoothstep in
     * render.
     */
    private static float queueReveal;
    /**
     * Time of the previous queue step; 0 means not yet seeded.
     */
    private static long queueAnimationLastMs;
    /**
     * Hold state from the previous frame, used to detect the first frame the queue key is held.
     */
    private static boolean queueWasHeld;
    /**
     * Disc angle in radians, kept in [0, 2π) and shared by whichever disc is drawn.
     */
    private static float discRotation;
    /**
     * Time of the previous disc step; 0 means not yet seeded.
     */
    private static long discRotationLastMs;

    private SpotifyMiniPlayerHud() {
    }

    /**
     * Per-frame entry point. The status badge is drawn before the showMiniPlayer check so it can
     * appear on its own. The queue animation is stepped before layout because the lift depends on
     * it, and queueWasHeld is updated only after the press edge is tested.
     */
    public static void render(class_332 graphics, class_9779 tickCounter) {
        SpotifyConfig config = SpotifyConfigManager.get();
        class_310 minecraft = class_310.method_1551();
        // Returns before drawing anything, including the status badge, when field_1690.field_1842
        // is set or field_1755 is non-null; no animation state advances on those frames.
        if (minecraft.field_1690.field_1842 || minecraft.field_1755 != null) {
            return;
        }

        PlaybackState state = SpotifyClientState.get().getPlaybackState();
        TrackInfo track = state.track();
        int screenWidth = minecraft.method_22683().method_4486();
        int screenHeight = minecraft.method_22683().method_4502();
        if (config.showLyricsSourceStatus) {
            renderLyricsSourceStatus(graphics, minecraft, screenWidth);
        }
        if (!config.showMiniPlayer) {
            return;
        }
        boolean classicDiscStyle = "classic_disc".equals(config.mediaPlayerStyle);
        // The classic disc height depends on wrapped title lines and the source line, so it is
        // measured before placement; other styles use the fixed PANEL_HEIGHT.
        int playerHeight = classicDiscStyle ? compactDiscHeight(minecraft, config, track) : PANEL_HEIGHT;
        // A negative hudAnchorX means right-aligned with a PADDING margin; a screen width of 854
        // gives 854 - 220 - 8 = 626, and the clamp keeps x in 1..633. The Math.max stops the range
        // from inverting on screens narrower than the panel, which would make Math.clamp throw.
        int preferredX = config.hudAnchorX >= 0 ? config.hudAnchorX : screenWidth - PANEL_WIDTH - PADDING;
        int x = Math.clamp(preferredX, 1, Math.max(1, screenWidth - PANEL_WIDTH - 1));
        // The bottom bound leaves room for the player plus the hint line; this is the resting Y
        // before the queue lift.
        int baseY = Math.clamp(config.hudAnchorY, 1, Math.max(1, screenHeight - playerHeight - QUEUE_HINT_HEIGHT));

        // The queue key counts only when a provider is configured, so the queue cannot open over
        // the not-connected prompt.
        boolean queueHeld = MusicProviderManager.isConfigured() && SpotifyKeybinds.HOLD_QUEUE.method_1434();
        updateQueueAnimation(queueHeld);
        // Smoothstep easing of queueReveal. For example, 0.25 eases to 0.0625 * 2.5 = 0.15625,
        // giving a visible queue of round(72 * 0.15625) = 11 and a lift of round(76 * 0.15625) =
        // 12.
        float easedQueue = queueReveal * queueReveal * (3 - 2 * queueReveal);
        int queueVisibleHeight = Math.round(QUEUE_HEIGHT * easedQueue);
        int lift = Math.round((QUEUE_HEIGHT + 4) * easedQueue);
        // The panel moves up rather than the queue moving down, and Math.max keeps the top at 1 or
        // more.
        int y = Math.max(1, baseY - lift);
        // The first held frame forces a refresh and later held frames only request, leaving
        // refetch timing to SpotifyQueueCache. Queue loading happens only for the Spotify
        // provider.
        if (track.hasTrack() && MusicProviderManager.isSpotify() && queueHeld && !queueWasHeld) {
            SpotifyQueueCache.refresh(track);
        } else if (track.hasTrack() && MusicProviderManager.isSpotify() && queueHeld) {
            SpotifyQueueCache.request(track);
        }
        queueWasHeld = queueHeld;
        // Converts a percent to 0..255 alpha, so 80 percent gives 204. A transparent background
        // forces 0, which skips the panel fill below.
        int panelAlpha = config.transparentHudBackground ? 0 : Math.round(config.hudOpacityPercent * 2.55F);
        HudTheme.Colors theme = HudTheme.resolve(config, track);
        int accent = withAlpha(theme.accent(), 255);
        // Zero disables the glow pass for the wide layout.
        int beatGlow = beatGlowAlpha(config, state);
        boolean roundedStyle = "rounded".equals(config.mediaPlayerStyle);
        boolean discStyle = "disc".equals(config.mediaPlayerStyle);

        // A new track id restarts the slide-in and the marquee delay.
        if (!track.id().equals(animatedTrackId)) {
            animatedTrackId = track.id();
            animationStartedMs = System.currentTimeMillis();
        }

        // The classic disc draws its own card, queue, visualizer and lyrics, so all wide-panel
        // code below is skipped.
        if (classicDiscStyle) {
            renderClassicDisc(graphics, minecraft, config, state, x, y, screenHeight, queueVisibleHeight, panelAlpha, accent, playerHeight);
            return;
        }

        // The glow is drawn first so the border and background paint over its middle, leaving a
        // rim 2 pixels wider than the panel. The disc style starts the panel 34 pixels in and adds
        // a circle 2 pixels around the 60-pixel disc.
        if (beatGlow > 0) {
            int glowLeft = discStyle ? x + 32 : x - 2;
            if (roundedStyle || discStyle) {
                fillRoundedRect(graphics, glowLeft, y - 2, x + PANEL_WIDTH + 2, y + PANEL_HEIGHT + 2, 9, withAlpha(theme.accent(), beatGlow));
                if (discStyle) {
                    fillCircle(graphics, x + 4, y + 7, 64, withAlpha(theme.accent(), beatGlow));
                }
            } else {
                graphics.method_25294(glowLeft, y - 2, x + PANEL_WIDTH + 2, y + PANEL_HEIGHT + 2, withAlpha(theme.accent(), beatGlow));
            }
        }
        if (panelAlpha > 0) {
            if (roundedStyle || discStyle) {
                int panelLeft = discStyle ? x + 34 : x;
                // Border alpha is the background alpha plus 35, capped at 255. The border is drawn
                // one pixel larger than the background, so only a 1-pixel rim shows.
                fillRoundedRect(graphics, panelLeft - 1, y - 1, x + PANEL_WIDTH + 1, y + PANEL_HEIGHT + 1, 7, withAlpha(theme.accent(), Math.min(255, panelAlpha + 35)));
                fillRoundedRect(graphics, panelLeft, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 6, withAlpha(theme.background(), panelAlpha));
            } else {
                graphics.method_25294(x - 1, y - 1, x + PANEL_WIDTH + 1, y + PANEL_HEIGHT + 1, withAlpha(theme.accent(), Math.min(255, panelAlpha + 35)));
                graphics.method_25294(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, withAlpha(theme.background(), panelAlpha));
            }
        }

        int artX = x + PADDING;
        int artY = y + PADDING;
        // Without a provider, only a placeholder and a connect prompt are drawn, and both caches
        // get TrackInfo.EMPTY. The early return also skips the queue, visualizer and lyrics.
        if (!MusicProviderManager.isConfigured()) {
            renderPlaceholder(graphics, minecraft, artX, artY, accent);
            int promptX = artX + ART_SIZE + PADDING;
            int promptWidth = PANEL_WIDTH - ART_SIZE - PADDING * 3;
            graphics.method_51439(minecraft.field_1772, class_2561.method_43471("spotifycontrol.hud.not_connected"), promptX, y + 18, 0xFFFFFFFF, true);
            // The hint embeds the current binding of the connect key and is trimmed to the text
            // column width, PANEL_WIDTH - ART_SIZE - 3 * PADDING = 148.
            class_2561 hint = class_2561.method_43469("spotifycontrol.hud.connect_hint", SpotifyKeybinds.OPEN_CONNECT_SCREEN.method_16007());
            graphics.method_51433(minecraft.field_1772, trimToWidth(minecraft, hint.getString(), promptWidth), promptX, y + 34, 0xFFB3B3B3, false);
            AlbumArtCache.request(TrackInfo.EMPTY);
            LyricsCache.request(TrackInfo.EMPTY);
            return;
        }
        // Disc style replaces the art square with a 60-pixel spinning disc. Otherwise art is drawn
        // only when privacy is off, a track exists and the cache reports art for this track id.
        if (discStyle) {
            renderSpinningDisc(graphics, config, state, x + 6, y + 9, 60, accent);
        } else if (config.privacyMode || !track.hasTrack() || !AlbumArtCache.hasArtFor(track.id())) {
            renderPlaceholder(graphics, minecraft, artX, artY, accent);
        } else {
            if ("framed".equals(config.albumArtStyle)) {
                graphics.method_25294(artX - 1, artY - 1, artX + ART_SIZE + 1, artY + ART_SIZE + 1, accent);
            }
            // The texture is drawn at ART_SIZE with a texture size of ART_SIZE, mapping it one to
            // one into the 48-pixel square.
            graphics.method_25290(class_10799.field_56883, AlbumArtCache.textureId(), artX, artY, 0, 0, ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE);
        }

        // The song-change animation lasts 450 ms with a cubic ease-out. At 225 ms, progress 0.5
        // eases to 0.875, giving slideOffset round(0.125 * 14) = 2 and alpha round(223.125) = 223.
        // Alpha floors at 30, and turning the animation off pins progress at 1.
        float progress = !config.songChangeAnimation ? 1.0F : Math.clamp((System.currentTimeMillis() - animationStartedMs) / 450.0F, 0.0F, 1.0F);
        float eased = 1.0F - (float) Math.pow(1.0F - progress, 3.0D);
        int slideOffset = Math.round((1.0F - eased) * 14.0F);
        int textAlpha = Math.clamp(Math.round(eased * 255.0F), 30, 255);
        int baseTextX = discStyle ? x + 75 : artX + ART_SIZE + PADDING;
        int textX = baseTextX + slideOffset;
        // Disc style uses a fixed 137-pixel column from x + 75; otherwise the 148-pixel column
        // sits beside the art.
        int textWidth = discStyle ? 137 : PANEL_WIDTH - ART_SIZE - PADDING * 3;
        // The source line is empty when disabled, in privacy mode, or when playbackSourceLabel
        // returns nothing, and the blank check below then hides it.
        String source = config.showPlaybackSource && !config.privacyMode
                ? trimToWidth(minecraft, playbackSourceLabel(config, track), textWidth) : "";

        // The width shrinks by the slide offset, so sliding text still ends at the column's right
        // edge.
        renderMarqueeTitle(graphics, minecraft, config, displayTrackName(config, track), textX, y + 6, Math.max(1, textWidth - slideOffset), withAlpha(0xFFFFFF, textAlpha), true);
        renderMarqueeTitle(graphics, minecraft, config, displayArtists(config, track), textX, y + 18, Math.max(1, textWidth - slideOffset), withAlpha(0xB3B3B3, textAlpha), true);
        if (!source.isBlank()) {
            graphics.method_51433(minecraft.field_1772, source, textX, y + 30, withAlpha(0x8F8F8F, textAlpha), false);
        }

        String timestamp = formatTime(state.currentProgressMs()) + " / " + formatTime(track.durationMs());
        int timestampY = y + 42;
        graphics.method_51433(minecraft.field_1772, timestamp, textX, timestampY, withAlpha(0xD0D0D0, textAlpha), false);

        int barY = timestampY + 10;
        // The bar is anchored at baseTextX, so it stays still while the labels slide. The filled
        // part scales with progressRatio (0.5 of 148 is 74 pixels) and is skipped at zero width.
        graphics.method_25294(baseTextX, barY, baseTextX + textWidth, barY + 4, 0xFF404040);
        int progressWidth = Math.round(textWidth * state.progressRatio());
        if (progressWidth > 0) {
            graphics.method_25294(baseTextX, barY, baseTextX + progressWidth, barY + 4, accent);
        }

        // Key labels sit 11 pixels under the icons, so the row moves 7 pixels higher when they are
        // shown.
        int controlsY = y + PANEL_HEIGHT - (config.showHudKeybindHelp ? 24 : 17);
        renderControlStatuses(graphics, minecraft, config, state, x, controlsY);
        int queueX = discStyle ? x + 34 : x;
        int queueWidth = discStyle ? 186 : PANEL_WIDTH;
        // The hint appears only when the queue is fully closed. Any partial reveal draws the queue
        // box instead, using the same x and width as the panel body.
        if (queueVisibleHeight == 0) {
            renderQueueHint(graphics, minecraft, queueX, y + PANEL_HEIGHT + 2, queueWidth);
        }
        if (queueVisibleHeight > 0) {
            renderQueue(graphics, minecraft, config, queueX, y + PANEL_HEIGHT + 4, queueVisibleHeight, queueWidth);
        }
        // Art is requested every frame; privacy mode passes TrackInfo.EMPTY, so no art is
        // requested for the real track.
        AlbumArtCache.request(config.privacyMode ? TrackInfo.EMPTY : track);
        // Lyrics are requested when the lyric display, the instrumental visualizer (which hides
        // itself when lyrics exist) or lyric-driven pulses need them.
        if (!config.privacyMode && (config.showLyrics || "instrumental".equals(config.visualizerMode)
                || (config.beatReactiveHud && "lyrics".equals(config.hudPulseSource)))) {
            LyricsCache.request(track);
        }
        renderVisualizer(graphics, minecraft, config, state, x, y, accent);
        if (config.showLyrics && !config.privacyMode) {
            // Offset below the player: 11 leaves room for the hint when the queue is closed;
            // otherwise it is the visible queue height plus its 4-pixel gap.
            renderLyrics(graphics, minecraft, config, state, x, y, screenHeight, queueVisibleHeight == 0 ? 11 : queueVisibleHeight + 4);
        } else if (config.privacyMode || (!"instrumental".equals(config.visualizerMode)
                && (!config.beatReactiveHud || !"lyrics".equals(config.hudPulseSource)))) {
            LyricsCache.request(TrackInfo.EMPTY);
        }
    }

    /**
     * Compact layout: a COMPACT_DISC_WIDTH card with a 70-pixel disc and a vertical control column
     * at its left, with title, artists, optional source, timestamp and bar stacked beneath. Its
     * vertical steps must match compactDiscHeight, which render used to size cardHeight and clamp
     * the anchor.
     */
    private static void renderClassicDisc(class_332 graphics, class_310 minecraft, SpotifyConfig config, PlaybackState state,
                                          int footprintX, int y, int screenHeight, int queueVisibleHeight,
                                          int panelAlpha, int accent, int cardHeight) {
        int cardWidth = COMPACT_DISC_WIDTH;
        // Right-align the card within the full panel footprint used by queue and lyrics positioning.
        int x = footprintX + PANEL_WIDTH - cardWidth;
        HudTheme.Colors theme = HudTheme.resolve(config, state.track());
        // Unlike the wide layout, the glow, border and background here are always square-cornered.
        int beatGlow = beatGlowAlpha(config, state);
        if (beatGlow > 0) {
            graphics.method_25294(x - 2, y - 2, x + cardWidth + 2, y + cardHeight + 2, withAlpha(theme.accent(), beatGlow));
        }
        if (panelAlpha > 0) {
            graphics.method_25294(x - 1, y - 1, x + cardWidth + 1, y + cardHeight + 1, withAlpha(theme.accent(), Math.min(255, panelAlpha + 35)));
            graphics.method_25294(x, y, x + cardWidth, y + cardHeight, withAlpha(theme.background(), panelAlpha));
        }

        // The disc sits at x + 34, right of the control column, which centres icons in a 28-pixel
        // span starting at x + 3.
        renderSpinningDisc(graphics, config, state, x + 34, y + 3, 70, accent);
        renderVerticalControls(graphics, minecraft, config, state, x + 3, y + 5);

        int infoX = x + 5;
        int infoWidth = cardWidth - 10;
        TrackInfo track = state.track();
        // The title starts 75 below the top, just under the disc that spans y + 3 to y + 73.
        int titleY = y + 75;
        int titleLineCount;
        // Marquee titles scroll on one line. Otherwise the title wraps to as many 9-pixel lines as
        // needed, counted as at least one, so an empty title still reserves a line.
        if (config.marqueeSongTitles) {
            renderMarqueeTitle(graphics, minecraft, config, displayTrackName(config, track), infoX, titleY, infoWidth, 0xFFFFFFFF, true);
            titleLineCount = 1;
        } else {
            List<class_5481> titleLines = minecraft.field_1772.method_1728(class_2561.method_43470(displayTrackName(config, track)), infoWidth);
            for (int index = 0; index < titleLines.size(); index++) {
                graphics.method_51430(minecraft.field_1772, titleLines.get(index), infoX, titleY + index * 9, 0xFFFFFFFF, true);
            }
            titleLineCount = Math.max(1, titleLines.size());
        }
        // Everything below is placed relative to the wrapped title, so a two-line title pushes the
        // artists, source and bar down 9 pixels.
        int detailsY = titleY + titleLineCount * 9 + 2;
        renderMarqueeTitle(graphics, minecraft, config, displayArtists(config, track), infoX, detailsY, infoWidth, 0xFFB3B3B3, true);

        String playbackSource = playbackSourceLabel(config, track);
        if (config.showPlaybackSource && !config.privacyMode && !playbackSource.isBlank()) {
            graphics.method_51433(minecraft.field_1772, trimToWidth(minecraft, playbackSource, infoWidth), infoX, detailsY + 10, 0xFF8F8F8F, false);
        }

        // Uses the same 20-or-10 step that compactDiscHeight assumes; changing one without the
        // other would let the bar overflow the card or leave a gap at its bottom.
        int timestampY = detailsY + (config.showPlaybackSource && !config.privacyMode && !playbackSource.isBlank() ? 20 : 10);
        String timestamp = formatTime(state.currentProgressMs()) + " / " + formatTime(track.durationMs());
        graphics.method_51433(minecraft.field_1772, timestamp, infoX, timestampY, 0xFFD0D0D0, false);
        int barY = timestampY + 11;
        graphics.method_25294(infoX, barY, infoX + infoWidth, barY + 4, 0xFF404040);
        int progressWidth = Math.round(infoWidth * state.progressRatio());
        if (progressWidth > 0) {
            graphics.method_25294(infoX, barY, infoX + progressWidth, barY + 4, accent);
        }

        // The queue and hint use the card's own x and width, not the wider footprint.
        if (queueVisibleHeight == 0) {
            renderQueueHint(graphics, minecraft, x, y + cardHeight + 2, cardWidth);
        } else {
            renderQueue(graphics, minecraft, config, x, y + cardHeight + 4, queueVisibleHeight, cardWidth);
        }
        AlbumArtCache.request(config.privacyMode ? TrackInfo.EMPTY : track);
        if (!config.privacyMode && (config.showLyrics || "instrumental".equals(config.visualizerMode)
                || (config.beatReactiveHud && "lyrics".equals(config.hudPulseSource)))) {
            LyricsCache.request(track);
        }
        // The visualizer gets the card x; for classic_disc, renderVisualizer spans
        // COMPACT_DISC_WIDTH from that x, so the bars centre over the card.
        renderVisualizer(graphics, minecraft, config, state, x, y, accent);
        if (config.showLyrics && !config.privacyMode) {
            // Lyrics get footprintX instead. renderLyrics adds PANEL_WIDTH - COMPACT_DISC_WIDTH
            // for this style, which lands back on the card's left edge.
            renderLyrics(graphics, minecraft, config, state, footprintX, y, screenHeight, queueVisibleHeight == 0 ? 11 : queueVisibleHeight + 4);
        } else if (config.privacyMode || (!"instrumental".equals(config.visualizerMode)
                && (!config.beatReactiveHud || !"lyrics".equals(config.hudPulseSource)))) {
            LyricsCache.request(TrackInfo.EMPTY);
        }
    }

    /**
     * Mirrors renderClassicDisc's stacking: 75 to the title, 9 per title line, 2, then 20 or 10
     * for artists and source, 11 to the bar, plus 7 for the bar and margin. One title line without
     * a source gives 75 + 9 + 2 + 10 + 11 + 7 = 114, equal to the 114 minimum; a two-line title
     * gives 123.
     */
    private static int compactDiscHeight(class_310 minecraft, SpotifyConfig config, TrackInfo track) {
        int titleLines = config.marqueeSongTitles ? 1
                : Math.max(1, minecraft.field_1772.method_1728(class_2561.method_43470(displayTrackName(config, track)), COMPACT_DISC_WIDTH - 10).size());
        boolean sourceLine = config.showPlaybackSource && !config.privacyMode && !playbackSourceLabel(config, track).isBlank();
        int calculatedHeight = 75 + titleLines * 9 + 2 + (sourceLine ? 20 : 10) + 11 + 7;
        return Math.max(sourceLine ? COMPACT_DISC_BASE_HEIGHT : COMPACT_DISC_BASE_HEIGHT - 10, calculatedHeight);
    }

    /**
     * An empty result hides the source line. The Windows provider falls back to a fixed label when
     * the configured one is null or blank.
     */
    private static String playbackSourceLabel(SpotifyConfig config, TrackInfo track) {
        if (!track.hasTrack()) return "";
        if (MusicProviderManager.isSpotify()) return "Spotify";
        if (MusicProviderManager.isWindows()) {
            return config.windowsProviderLabel == null || config.windowsProviderLabel.isBlank()
                    ? "Windows Media" : config.windowsProviderLabel;
        }
        return "";
    }

    /**
     * Seven icons stacked 9 pixels apart: shuffle, previous, seek back, play/pause, seek forward,
     * next and repeat. icons, keys and active are parallel arrays read at the same index.
     */
    private static void renderVerticalControls(class_332 graphics, class_310 minecraft, SpotifyConfig config, PlaybackState state, int x, int y) {
        int themedAccent = HudTheme.resolve(config, state.track()).accent();
        String repeatIcon = "track".equals(state.repeatMode()) ? "🔂" : "🔁";
        String[] icons = {"🔀", "⏮", "⏪", state.playing() ? "⏸" : "▶", "⏩", "⏭", repeatIcon};
        String[] keys = {
                SpotifyKeybinds.TOGGLE_SHUFFLE.method_16007().getString(),
                SpotifyKeybinds.PREVIOUS_TRACK.method_16007().getString(),
                SpotifyKeybinds.SEEK_BACKWARD.method_16007().getString(),
                SpotifyKeybinds.TOGGLE_PLAY_PAUSE.method_16007().getString(),
                SpotifyKeybinds.SEEK_FORWARD.method_16007().getString(),
                SpotifyKeybinds.NEXT_TRACK.method_16007().getString(),
                SpotifyKeybinds.CYCLE_REPEAT.method_16007().getString()
        };
        // Shuffle and repeat are active only when enabled; repeat shows the single-track icon when
        // repeatMode is "track".
        boolean[] active = {state.shuffle(), true, true, state.playing(), true, true, !"off".equals(state.repeatMode())};
        for (int index = 0; index < icons.length; index++) {
            int rowY = y + index * 9;
            int color = active[index] ? withAlpha(themedAccent, 255) : 0xFF888888;
            // Transport buttons, and play while paused, get the fixed colour regardless of active,
            // so only shuffle, repeat and the pause icon during playback use the accent.
            if (index == 1 || index == 2 || index == 4 || index == 5 || (index == 3 && !state.playing())) color = 0xFFFFFFFF;
            // With key help on, icons shift to x + 12, and each key label, trimmed to 10 pixels,
            // is right-aligned to end at x + 9. Without key help, each icon is centred in a
            // 28-pixel span.
            int iconX = config.showHudKeybindHelp ? x + 12
                    : x + (28 - minecraft.field_1772.method_1727(icons[index])) / 2;
            graphics.method_51433(minecraft.field_1772, icons[index], iconX, rowY, color, true);
            if (config.showHudKeybindHelp) {
                String key = trimToWidth(minecraft, keys[index], 10);
                int keyX = x + 9 - minecraft.field_1772.method_1727(key);
                graphics.method_51433(minecraft.field_1772, key, keyX, rowY, 0xFF777777, false);
            }
        }
    }

    /**
     * Moves queueReveal toward 1 while held and toward 0 otherwise, at 1/240 per millisecond, so a
     * full open or close takes about 240 ms. Elapsed time is capped at 100 ms, so one frame after
     * a stall moves it at most about 0.42; the first call only seeds the timestamp.
     */
    private static void updateQueueAnimation(boolean held) {
        long now = System.currentTimeMillis();
        if (queueAnimationLastMs == 0L) queueAnimationLastMs = now;
        float elapsed = Math.min(100L, now - queueAnimationLastMs) / 240.0F;
        queueAnimationLastMs = now;
        queueReveal = held
                ? Math.min(1.0F, queueReveal + elapsed)
                : Math.max(0.0F, queueReveal - elapsed);
    }

    /**
     * Centred hint built from the queue key's current name; nothing is drawn without a configured
     * provider.
     */
    private static void renderQueueHint(class_332 graphics, class_310 minecraft, int x, int y, int width) {
        if (!MusicProviderManager.isConfigured()) return;
        String key = SpotifyKeybinds.HOLD_QUEUE.method_16007().getString();
        String hint = "Hold " + key + " for queue";
        graphics.method_51433(minecraft.field_1772, hint, x + (width - minecraft.field_1772.method_1727(hint)) / 2, y, 0xFF888888, true);
    }

    /**
     * Overload that uses the full PANEL_WIDTH.
     */
    private static void renderQueue(class_332 graphics, class_310 minecraft, SpotifyConfig config, int x, int y, int visibleHeight) {
        renderQueue(graphics, minecraft, config, x, y, visibleHeight, PANEL_WIDTH);
    }

    /**
     * Draws a queue box of the animated visibleHeight, with content laid out for the full height.
     * Content is drawn between the method_44379 and method_44380 pair opened below, and each early
     * return closes that pair before leaving.
     */
    private static void renderQueue(class_332 graphics, class_310 minecraft, SpotifyConfig config, int x, int y, int visibleHeight, int panelWidth) {
        HudTheme.Colors theme = HudTheme.resolve(config, SpotifyClientState.get().getPlaybackState().track());
        // Same alpha rule as the main panel, so queue and panel match in opacity; corner shape
        // follows the panel style.
        int alpha = config.transparentHudBackground ? 0 : Math.round(config.hudOpacityPercent * 2.55F);
        if (alpha > 0) {
            if (queueUsesRoundedEdges(config)) {
                fillRoundedRect(graphics, x - 1, y - 1, x + panelWidth + 1, y + visibleHeight + 1, 7, withAlpha(theme.accent(), Math.min(255, alpha + 35)));
                fillRoundedRect(graphics, x, y, x + panelWidth, y + visibleHeight, 6, withAlpha(theme.background(), alpha));
            } else {
                graphics.method_25294(x - 1, y - 1, x + panelWidth + 1, y + visibleHeight + 1, withAlpha(theme.accent(), Math.min(255, alpha + 35)));
                graphics.method_25294(x, y, x + panelWidth, y + visibleHeight, withAlpha(theme.background(), alpha));
            }
        }

        graphics.method_44379(x, y, x + panelWidth, y + visibleHeight);
        graphics.method_27534(minecraft.field_1772, class_2561.method_43470("QUEUE"), x + panelWidth / 2, y + 5, withAlpha(theme.accent(), 255));
        // Privacy mode shows only a hidden notice, and other providers show a Spotify-only notice,
        // so queue data is read only for Spotify.
        if (config.privacyMode) {
            graphics.method_27534(minecraft.field_1772, class_2561.method_43470("QUEUE HIDDEN"), x + panelWidth / 2, y + 31, 0xFFAAAAAA);
            graphics.method_44380();
            return;
        }
        if (!MusicProviderManager.isSpotify()) {
            graphics.method_27534(minecraft.field_1772, class_2561.method_43470("SPOTIFY API"), x + panelWidth / 2, y + 27, 0xFFFFFFFF);
            graphics.method_27534(minecraft.field_1772, class_2561.method_43470("QUEUE ONLY"), x + panelWidth / 2, y + 39, 0xFFAAAAAA);
            graphics.method_44380();
            return;
        }
        List<QueueTrack> queue = SpotifyQueueCache.tracks();
        // An empty queue shows the cache's status text instead of rows.
        if (queue.isEmpty()) {
            graphics.method_27534(minecraft.field_1772, class_2561.method_43470(SpotifyQueueCache.status()), x + panelWidth / 2, y + 24, 0xFF999999);
        } else {
            QueueArtworkCache.request(queue);
            // At most five rows, 10 pixels apart from y + 16; the last row ends at y + 65, inside
            // the 72-pixel full height.
            for (int index = 0; index < Math.min(5, queue.size()); index++) {
                QueueTrack queuedTrack = queue.get(index);
                int rowY = y + 16 + index * 10;
                // Artwork is looked up by row index together with the track's art URL; when it is
                // not ready, a 9x9 box with a note glyph stands in.
                if (QueueArtworkCache.hasArtwork(index, queuedTrack.albumArtUrl())) {
                    graphics.method_25290(class_10799.field_56883, QueueArtworkCache.texture(index), x + 6, rowY, 0, 0, 9, 9, 9, 9);
                } else {
                    graphics.method_25294(x + 6, rowY, x + 15, rowY + 9, 0xFF282828);
                    graphics.method_51433(minecraft.field_1772, "♪", x + 7, rowY, withAlpha(theme.accent(), 255), false);
                }
                // Labels start at x + 19 and are trimmed to panelWidth - 28, keeping a 9-pixel
                // right margin. The first row uses the brighter colour.
                graphics.method_51433(minecraft.field_1772, trimToWidth(minecraft, queuedTrack.label(), panelWidth - 28), x + 19, rowY, index == 0 ? 0xFFFFFFFF : 0xFFAAAAAA, false);
            }
        }
        graphics.method_44380();
    }

    /**
     * Must match the panel shape rules in render so the queue box matches the panel above it.
     */
    private static boolean queueUsesRoundedEdges(SpotifyConfig config) {
        return "rounded".equals(config.mediaPlayerStyle) || "disc".equals(config.mediaPlayerStyle);
    }

    private static void renderPlaceholder(class_332 graphics, class_310 minecraft, int x, int y, int accent) {
        graphics.method_25294(x, y, x + ART_SIZE, y + ART_SIZE, 0xFF282828);
        graphics.method_27534(minecraft.field_1772, class_2561.method_43470("♫"), x + ART_SIZE / 2, y + ART_SIZE / 2 - 4, accent);
    }

    /**
     * Spinning record, drawn once per frame by whichever layout is active. The shared rotation is
     * advanced here, so each extra call in the same frame would step it again.
     */
    private static void renderSpinningDisc(class_332 graphics, SpotifyConfig config, PlaybackState state, int x, int y, int size, int accent) {
        int themedAccent = HudTheme.resolve(config, state.track()).accent();
        long now = System.currentTimeMillis();
        if (discRotationLastMs == 0L) {
            discRotationLastMs = now;
        }
        // Elapsed time is capped at 100 ms, and the timestamp updates even while paused, so
        // resuming or a stall does not make the angle jump.
        long elapsedMs = Math.min(100L, now - discRotationLastMs);
        discRotationLastMs = now;

        if (state.playing()) {
            // The step is 0.0035 rad/ms times percent/400. At 100 percent that is 0.000875 rad/ms,
            // about 7.2 s per turn; a 16 ms frame adds 0.014 rad.
            float speedMultiplier = config.discSpinSpeedPercent / 400.0F;
            // Wrap at one full turn (2π radians).
            discRotation = (discRotation + elapsedMs * 0.0035F * speedMultiplier) % 6.2831855F;
        }

        // The beat glow is a circle 4 pixels wider than the disc, drawn first so the disc covers
        // its middle.
        int discBeatGlow = beatGlowAlpha(config, state);
        if (discBeatGlow > 0) {
            fillCircle(graphics, x - 2, y - 2, size + 4, withAlpha(themedAccent, Math.min(255, discBeatGlow)));
        }
        // Depth effect: a black shadow offset down and right, plus a slightly larger rim. At 50
        // percent strength with a beat of 0.5, the offset is 1 + round(1.5 + 1.0) = 4 and the
        // shadow alpha is round(65 + 60) = 125. The alpha only reaches the 210 cap above about 121
        // percent.
        if (config.vinylDepthEffect) {
            float strength = config.vinylDepthStrengthPercent / 100.0F;
            float beat = beatGlowAlpha(config, state) / 255.0F;
            int offset = 1 + Math.round(strength * 3.0F + beat * 2.0F);
            int shadowAlpha = Math.clamp(Math.round(65.0F + strength * 120.0F), 0, 210);
            fillCircle(graphics, x + offset + 1, y + offset + 2, size, class_9848.method_61324(shadowAlpha, 0, 0, 0));
            fillCircle(graphics, x - 1, y - 1, size + 2, class_9848.method_61324(220, 70, 72, 78));
        }
        // Outer record body, then a face inset by 3 pixels.
        fillCircle(graphics, x, y, size, class_9848.method_61324(255, 10, 10, 12));
        fillCircle(graphics, x + 3, y + 3, size - 6, class_9848.method_61324(255, 34, 34, 38));
        int centerX = x + size / 2;
        int centerY = y + size / 2;
        // Art rotates about the disc centre: translate to the centre, rotate, translate back,
        // draw, then pop so later draws are unaffected. With privacy on, no track, or no art, a
        // static accent label is drawn instead.
        if (!config.privacyMode && state.track().hasTrack() && AlbumArtCache.hasArtFor(state.track().id())) {
            // The artwork is 10 pixels smaller than the disc, leaving a 5-pixel rim.
            int artworkSize = size - 10;
            int artworkX = centerX - artworkSize / 2;
            int artworkY = centerY - artworkSize / 2;
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(centerX, centerY);
            graphics.method_51448().rotate(discRotation);
            graphics.method_51448().translate(-centerX, -centerY);
            blitCircularArtwork(graphics, artworkX, artworkY, artworkSize);
            graphics.method_51448().popMatrix();
        } else {
            fillCircle(graphics, x + 9, y + 9, size - 18, withAlpha(themedAccent, 190));
        }
        // Grooves and a reflection band are drawn after the art and outside the rotation, so they
        // stay still while the label turns.
        if (config.vinylDepthEffect) {
            float strength = config.vinylDepthStrengthPercent / 100.0F;
            drawCircleOutline(graphics, x + 4, y + 4, size - 8, class_9848.method_61324(Math.round(25.0F + strength * 45.0F), 255, 255, 255));
            drawCircleOutline(graphics, x + 8, y + 8, size - 16, class_9848.method_61324(Math.round(32.0F + strength * 48.0F), 0, 0, 0));
            renderDiscReflection(graphics, x + 4, y + 4, size - 8, Math.round(18.0F + strength * 42.0F));
        }
        // Spindle: an 8-pixel dark hub and a 4-pixel accent dot, each centred by offsetting half
        // its diameter.
        fillCircle(graphics, centerX - 4, centerY - 4, 8, class_9848.method_61324(255, 15, 15, 17));
        fillCircle(graphics, centerX - 2, centerY - 2, 4, accent);
    }

    /**
     * Titles that fit, or any title when marquee is off, are drawn once and trimmed. Longer titles
     * scroll left at 22 pixels per second after a 900 ms pause from the track change, repeating
     * every title width + 28. For a 150-pixel title 2000 ms after the change, the offset is (1100
     * * 22 / 1000) % 178 = 24.
     */
    private static void renderMarqueeTitle(class_332 graphics, class_310 minecraft, SpotifyConfig config, String title, int x, int y, int width, int color, boolean shadow) {
        if (!config.marqueeSongTitles || minecraft.field_1772.method_1727(title) <= width) {
            graphics.method_51433(minecraft.field_1772, trimToWidth(minecraft, title, width), x, y, color, shadow);
            return;
        }
        int gap = 28;
        int cycleWidth = minecraft.field_1772.method_1727(title) + gap;
        long elapsed = Math.max(0L, System.currentTimeMillis() - animationStartedMs - 900L);
        int offset = (int) (elapsed * 22L / 1000L % cycleWidth);
        // The method_44379 / method_44380 pair brackets both copies with the column bounds, one
        // pixel above and below the font height.
        graphics.method_44379(x, y - 1, x + width, y + minecraft.field_1772.field_2000 + 1);
        // A second copy one cycle to the right fills in as the first scrolls out, so the loop has
        // no visible jump.
        graphics.method_51433(minecraft.field_1772, title, x - offset, y, color, shadow);
        graphics.method_51433(minecraft.field_1772, title, x - offset + cycleWidth, y, color, shadow);
        graphics.method_44380();
    }

    /**
     * Draws only the two edge pixels of each row of a circle, sampling each row at its centre
     * (+0.5). Diameters of 0 or 1 draw nothing.
     */
    private static void drawCircleOutline(class_332 graphics, int x, int y, int diameter, int color) {
        if (diameter <= 1) return;
        float radius = diameter / 2.0F;
        float centerY = y + radius;
        int centerX = x + diameter / 2;
        for (int row = 0; row < diameter; row++) {
            float offsetY = y + row + 0.5F - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0.0F, radius * radius - offsetY * offsetY));
            graphics.method_25294(centerX - halfWidth, y + row, centerX - halfWidth + 1, y + row + 1, color);
            graphics.method_25294(centerX + halfWidth, y + row, centerX + halfWidth + 1, y + row + 1, color);
        }
    }

    /**
     * Diagonal highlight: a band diameter / 13 wide (at least 1) starts a quarter in and moves one
     * pixel right every three rows, cut to the circle's span on each row. The first and last rows
     * are skipped. For diameter 62, the width is 4 and row 30 starts at x + 15 + 10 = x + 25.
     */
    private static void renderDiscReflection(class_332 graphics, int x, int y, int diameter, int alpha) {
        float radius = diameter / 2.0F;
        int centerX = x + diameter / 2;
        float centerY = y + radius;
        for (int row = 1; row < diameter - 1; row++) {
            float offsetY = y + row + 0.5F - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0.0F, radius * radius - offsetY * offsetY));
            int left = centerX - halfWidth;
            int right = centerX + halfWidth;
            int bandX = x + diameter / 4 + row / 3;
            int clippedLeft = Math.max(left, bandX);
            int clippedRight = Math.min(right, bandX + Math.max(1, diameter / 13));
            if (clippedRight > clippedLeft) {
                graphics.method_25294(clippedLeft, y + row, clippedRight, y + row + 1, class_9848.method_61324(alpha, 255, 255, 255));
            }
        }
    }

    /**
     * Masks square artwork to a circle with one 1-pixel strip per row. Screen and texture offsets
     * match, so each strip samples the same part of the size-by-size texture. For size 50, row 0
     * has half width 4, inset 25 - 4 = 21 and strip width 8.
     */
    private static void blitCircularArtwork(class_332 graphics, int x, int y, int size) {
        float radius = size / 2.0F;
        float centerY = y + radius;
        for (int row = 0; row < size; row++) {
            float offsetY = y + row + 0.5F - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0.0F, radius * radius - offsetY * offsetY));
            int inset = Math.max(0, size / 2 - halfWidth);
            int stripWidth = Math.max(1, size - inset * 2);
            graphics.method_25290(class_10799.field_56883, AlbumArtCache.textureId(), x + inset, y + row, inset, row, stripWidth, 1, size, size);
        }
    }

    /**
     * Filled circle made of one span per pixel row, with the half width taken from the circle
     * equation at the row centre. For diameter 8, row 0 gives sqrt(16 - 12.25) ≈ 1.94, truncated
     * to 1 (a 3-pixel span); row 3 gives 3 (a 7-pixel span). Spans end at centre + halfWidth + 1,
     * so their widths are odd.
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
     * Rounded rectangle drawn row by row, insetting rows that lie within radius of the top or
     * bottom edge; the radius is clamped to half the width and height. With radius 6, row 0 has dy
     * 5.5, sqrt(36 - 30.25) ≈ 2.4, truncated to 2, for an inset of 4; row 5 has dy 0.5 and an
     * inset of 1.
     */
    private static void fillRoundedRect(class_332 graphics, int left, int top, int right, int bottom, int radius, int color) {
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
     * Seven buttons centred in the panel body, with the same colour rules as
     * renderVerticalControls. Wide layout: 7 * 28 + 6 * 2 = 208 pixels, starting (220 - 208) / 2 =
     * 6 in. Disc layout: 7 * 24 + 6 = 174 within 186, also 6 in from x + 34.
     */
    private static void renderControlStatuses(class_332 graphics, class_310 minecraft, SpotifyConfig config, PlaybackState state, int panelX, int buttonY) {
        int themedAccent = HudTheme.resolve(config, state.track()).accent();
        String repeatIcon = "track".equals(state.repeatMode()) ? "🔂" : "🔁";
        String[] icons = {"🔀", "⏮", "⏪", state.playing() ? "⏸" : "▶", "⏩", "⏭", repeatIcon};
        String[] keybinds = {
                SpotifyKeybinds.TOGGLE_SHUFFLE.method_16007().getString(),
                SpotifyKeybinds.PREVIOUS_TRACK.method_16007().getString(),
                SpotifyKeybinds.SEEK_BACKWARD.method_16007().getString(),
                SpotifyKeybinds.TOGGLE_PLAY_PAUSE.method_16007().getString(),
                SpotifyKeybinds.SEEK_FORWARD.method_16007().getString(),
                SpotifyKeybinds.NEXT_TRACK.method_16007().getString(),
                SpotifyKeybinds.CYCLE_REPEAT.method_16007().getString()
        };
        boolean[] active = {state.shuffle(), true, true, state.playing(), true, true, !"off".equals(state.repeatMode())};
        boolean discStyle = "disc".equals(config.mediaPlayerStyle);
        int controlLeft = discStyle ? panelX + 34 : panelX;
        int controlWidth = discStyle ? 186 : PANEL_WIDTH;
        int gap = discStyle ? 1 : 2;
        int buttonWidth = discStyle ? 24 : 28;
        int totalWidth = buttonWidth * icons.length + gap * (icons.length - 1);
        int buttonX = controlLeft + (controlWidth - totalWidth) / 2;
        for (int i = 0; i < icons.length; i++) {
            int iconColor = active[i] ? withAlpha(themedAccent, 255) : 0xFF888888;
            if (i == 1 || i == 2 || i == 4 || i == 5 || (i == 3 && !state.playing())) {
                iconColor = 0xFFFFFFFF;
            }
            String icon = icons[i];
            graphics.method_51433(minecraft.field_1772, icon,
                    buttonX + (buttonWidth - minecraft.field_1772.method_1727(icon)) / 2,
                    buttonY, iconColor, true);
            if (config.showHudKeybindHelp) {
                // Key labels are trimmed to 4 pixels less than the button and centred 11 pixels
                // under the icon.
                String key = trimToWidth(minecraft, keybinds[i], buttonWidth - 4);
                graphics.method_51433(minecraft.field_1772, key,
                        buttonX + (buttonWidth - minecraft.field_1772.method_1727(key)) / 2,
                        buttonY + 11, 0xFF888888, false);
            }
            buttonX += buttonWidth + gap;
        }
    }

    /**
     * Glow alpha is the pulse times the strength percent times 2.55, clamped to 0..255; pulse 0.5
     * at 100 percent gives round(127.5) = 128. It is zero when the feature is off, playback is
     * paused or strength is not positive. The lyric source uses the offset-adjusted progress,
     * clamped at 0, as renderLyrics does.
     */
    private static int beatGlowAlpha(SpotifyConfig config, PlaybackState state) {
        if (!config.beatReactiveHud || !state.playing() || config.beatPulseStrengthPercent <= 0) return 0;
        float pulse = "lyrics".equals(config.hudPulseSource)
                ? LyricsCache.wordPulse(state.track().id(), Math.max(0L, state.currentProgressMs() + config.lyricsOffsetMs))
                : LiveAudioAnalyzer.beatPulse(config.drumPulseMode);
        return Math.clamp(Math.round(pulse * config.beatPulseStrengthPercent * 2.55F), 0, 255);
    }

    private static void renderVisualizer(class_332 graphics, class_310 minecraft, SpotifyConfig config, PlaybackState state, int panelX, int panelY, int accent) {
        // Skipped when off, in privacy mode or while paused; instrumental mode also hides whenever
        // lyrics are available at the adjusted position.
        if ("off".equals(config.visualizerMode) || config.privacyMode || !state.playing()) return;
        boolean lyricsAvailable = LyricsCache.view(state.track().id(), Math.max(0L, state.currentProgressMs() + config.lyricsOffsetMs)).available();
        if ("instrumental".equals(config.visualizerMode) && lyricsAvailable) return;
        int playerX = panelX;
        int playerWidth = PANEL_WIDTH;
        // Disc styles narrow the span: disc drops the 34-pixel disc overhang, and classic_disc
        // uses the card width from the given x.
        if ("disc".equals(config.mediaPlayerStyle)) {
            playerX += 34;
            playerWidth -= 34;
        } else if ("classic_disc".equals(config.mediaPlayerStyle)) {
            playerWidth = COMPACT_DISC_WIDTH;
        }
        // Sixteen bars fit in at most 96 centred pixels, their bottoms 3 above the panel top (at
        // least 14). Bar width is (96 - 30) / 16 = 4, so the bars span 94 pixels; the right edge
        // is still capped at x + width.
        int width = Math.min(96, playerWidth);
        int x = playerX + (playerWidth - width) / 2;
        int bottom = Math.max(14, panelY - 3);
        int bars = 16;
        int gap = 2;
        int barWidth = Math.max(1, (width - (bars - 1) * gap) / bars);
        for (int index = 0; index < bars; index++) {
            float band = LiveAudioAnalyzer.spectrum(index);
            // Height is 1 + round(band * 11), clamped to 1..12; band 0.5 gives 1 + 6 = 7.
            int height = Math.clamp(1 + Math.round(band * 11.0F), 1, 12);
            int barX = x + index * (barWidth + gap);
            // The accent's alpha byte is masked off and replaced with 210.
            graphics.method_25294(barX, bottom - height, Math.min(x + width, barX + barWidth), bottom, withAlpha(accent & 0xFFFFFF, 210));
        }
    }

    /**
     * Privacy mode substitutes fixed text for the title and artists wherever they are drawn, and
     * also where compactDiscHeight measures them.
     */
    private static String displayTrackName(SpotifyConfig config, TrackInfo track) {
        return config.privacyMode ? "Private listening" : track.name();
    }

    private static String displayArtists(SpotifyConfig config, TrackInfo track) {
        return config.privacyMode ? "Hidden by privacy mode" : track.artists();
    }

    /**
     * Top-right badge showing the cache's source status; x never goes below 4, so long text runs
     * off the right edge instead of the left.
     */
    private static void renderLyricsSourceStatus(class_332 graphics, class_310 minecraft, int screenWidth) {
        String text = "Lyrics: " + LyricsCache.sourceStatus();
        int textWidth = minecraft.field_1772.method_1727(text);
        int x = Math.max(4, screenWidth - textWidth - 7);
        int y = 4;
        graphics.method_25294(x - 3, y - 2, x + textWidth + 3, y + 11, 0xB0000000);
        graphics.method_51433(minecraft.field_1772, text, x, y, 0xFFD4D4D4, true);
    }

    /**
     * Lyrics box: the current line with a karaoke highlight, then dimmer upcoming lines. Placement
     * follows lyricsPositionMode: custom anchors, above, below (clamped on screen), or by default
     * below with a fall-back above when it would leave the screen. The x inset and width follow
     * the player style so the box lines up with the player body.
     */
    private static void renderLyrics(class_332 graphics, class_310 minecraft, SpotifyConfig config, PlaybackState state,
                                     int panelX, int panelY, int screenHeight, int attachedBelowOffset) {
        // The offset shifts lyric timing and is clamped at 0, so a negative offset at song start
        // stays non-negative.
        long adjustedProgress = Math.max(0L, state.currentProgressMs() + config.lyricsOffsetMs);
        LyricsCache.LyricView lyric = LyricsCache.view(state.track().id(), adjustedProgress);
        if (!lyric.available()) return;
        int presetInset = switch (config.mediaPlayerStyle) {
            case "disc" -> 34;
            case "classic_disc" -> PANEL_WIDTH - COMPACT_DISC_WIDTH;
            default -> 0;
        };
        int presetHeight = "classic_disc".equals(config.mediaPlayerStyle)
                ? compactDiscHeight(minecraft, config, state.track()) : PANEL_HEIGHT;
        int lyricWidth = PANEL_WIDTH - presetInset;
        int textWidth = lyricWidth - 16;
        boolean hopUp = "hop_up".equals(config.lyricsAnimationStyle);
        // Hop-up mode lays out words itself so each can be raised; otherwise the font wraps the
        // line. Both use textWidth, 16 less than the box, leaving 8 pixels each side.
        List<class_5481> currentLines = minecraft.field_1772.method_1728(lyricText(lyric.current(), config), textWidth);
        List<List<HopWord>> hopLines = hopUp ? layoutHopWords(minecraft, config, lyric.current(), textWidth) : List.of();
        int currentLineCount = hopUp ? Math.max(1, hopLines.size()) : currentLines.size();
        // Up to lyricsNextLineCount upcoming lines are each wrapped, then flattened into one list
        // of display lines.
        List<class_5481> nextLines = LyricsCache.upcoming(state.track().id(), adjustedProgress, config.lyricsNextLineCount).stream()
                .flatMap(upcomingLine -> minecraft.field_1772.method_1728(lyricText(upcomingLine, config), textWidth).stream())
                .toList();
        // 5 pixels of top padding plus 3 at the bottom, 11 per line, and a 4-pixel gap before
        // upcoming lines. Two current lines and one upcoming line give 8 + 22 + 4 + 11 = 45.
        int lyricHeight = 8 + currentLineCount * 11 + (nextLines.isEmpty() ? 0 : 4 + nextLines.size() * 11);
        int screenWidth = minecraft.method_22683().method_4486();
        boolean customPosition = "custom".equals(config.lyricsPositionMode);
        // Custom mode uses an anchor only when it is non-negative. A negative Y anchor falls
        // through to the default below-then-above placement, since the mode is neither above nor
        // below.
        int lyricX = customPosition && config.lyricsAnchorX >= 0
                ? Math.clamp(config.lyricsAnchorX, 1, Math.max(1, screenWidth - lyricWidth - 1))
                : panelX + presetInset;
        int lyricY;
        if (customPosition && config.lyricsAnchorY >= 0) lyricY = Math.clamp(config.lyricsAnchorY, 1, Math.max(1, screenHeight - lyricHeight - 1));
        else if ("above".equals(config.lyricsPositionMode)) lyricY = Math.max(1, panelY - lyricHeight - 5);
        else if ("below".equals(config.lyricsPositionMode)) lyricY = Math.min(Math.max(1, screenHeight - lyricHeight - 1), panelY + presetHeight + 5 + attachedBelowOffset);
        else {
            lyricY = panelY + presetHeight + 5 + attachedBelowOffset;
            if (lyricY + lyricHeight > screenHeight) lyricY = panelY - lyricHeight - 5;
            lyricY = Math.max(1, lyricY);
        }
        // With the visualizer always on, non-custom lyrics move up 14 pixels (floored at 1),
        // clearing bars of up to 12 pixels that end 3 above the panel when the lyrics sit above
        // it.
        if ("always".equals(config.visualizerMode) && !customPosition) {
            lyricY = Math.max(1, lyricY - 14);
        }
        HudTheme.Colors theme = HudTheme.resolve(config, state.track());
        // Lyric box alpha follows lyricsOpacityPercent, and its border adds 20 rather than the
        // panel's 35.
        int lyricAlpha = config.transparentLyricsBackground ? 0 : Math.round(config.lyricsOpacityPercent * 2.55F);
        if (lyricAlpha > 0) {
            graphics.method_25294(lyricX - 1, lyricY - 1, lyricX + lyricWidth + 1, lyricY + lyricHeight + 1, withAlpha(theme.accent(), Math.min(255, lyricAlpha + 20)));
            graphics.method_25294(lyricX, lyricY, lyricX + lyricWidth, lyricY + lyricHeight, withAlpha(theme.background(), lyricAlpha));
        }
        int lineY = lyricY + 5;
        // highlightProgress is a fraction of the total text width; that width is spent line by
        // line, so the highlight runs through wrapped lines in reading order.
        float highlightProgress = lyric.karaokeProgress();
        int currentTextAlpha = Math.clamp(Math.round(255.0F * lyric.currentOpacity()), 0, 255);
        int hopOffset = hopUp ? Math.round(2.0F * lyric.hopProgress()) : 0;
        if (hopUp) {
            lineY = renderHopUpWords(graphics, minecraft, config, hopLines, lyricX, lyricWidth, lineY, highlightProgress,
                    lyric.activeWordIndex(), hopOffset, currentTextAlpha);
        } else {
            int totalWidth = currentLines.stream().mapToInt(minecraft.field_1772::method_30880).sum();
            int remainingHighlight = Math.round(totalWidth * highlightProgress);
            for (class_5481 line : currentLines) {
                int lineWidth = minecraft.field_1772.method_30880(line);
                int lineX = lyricX + (lyricWidth - lineWidth) / 2;
                graphics.method_51430(minecraft.field_1772, line, lineX, lineY, withAlpha(0x888888, currentTextAlpha), false);
                int lineHighlight = Math.clamp(remainingHighlight, 0, lineWidth);
                if (lineHighlight > 0) {
                    graphics.method_44379(lineX, lineY - 1, lineX + lineHighlight, lineY + 10);
                    // The bright copy is drawn over the dim one inside the method_44379 /
                    // method_44380 pair, sized to the highlighted width; a shadow is added only
                    // above alpha 96.
                    graphics.method_51430(minecraft.field_1772, line, lineX, lineY, withAlpha(0xFFFFFF, currentTextAlpha), currentTextAlpha > 96);
                    graphics.method_44380();
                }
                remainingHighlight -= lineWidth;
                lineY += 11;
            }
        }
        if (!nextLines.isEmpty()) {
            // Upcoming lines follow a 4-pixel gap, centred, in a fixed dim colour.
            lineY += 4;
            for (class_5481 line : nextLines) {
                int lineWidth = minecraft.field_1772.method_30880(line);
                graphics.method_51430(minecraft.field_1772, line, lyricX + (lyricWidth - lineWidth) / 2, lineY, 0xFF666666, false);
                lineY += 11;
            }
        }
    }

    /**
     * Greedy word wrap: a word joins the current line unless a space plus the word would exceed
     * maxWidth, and an over-wide word still gets a line of its own. Indexes count words across the
     * whole lyric, to be matched against activeWordIndex. With maxWidth 100, space 4 and three
     * 40-pixel words, the widths go 40, 84, then 128 breaks, giving two lines. Null text yields no
     * lines.
     */
    private static List<List<HopWord>> layoutHopWords(class_310 minecraft, SpotifyConfig config, String text, int maxWidth) {
        Matcher matcher = LYRIC_WORD.matcher(text == null ? "" : text);
        List<List<HopWord>> lines = new ArrayList<>();
        List<HopWord> line = new ArrayList<>();
        int lineWidth = 0;
        int spaceWidth = minecraft.field_1772.method_27525(lyricText(" ", config));
        int wordIndex = 0;
        while (matcher.find()) {
            String word = matcher.group();
            int width = minecraft.field_1772.method_27525(lyricText(word, config));
            int proposedWidth = line.isEmpty() ? width : lineWidth + spaceWidth + width;
            if (!line.isEmpty() && proposedWidth > maxWidth) {
                lines.add(List.copyOf(line));
                line.clear();
                lineWidth = 0;
            }
            line.add(new HopWord(word, wordIndex++, width));
            lineWidth = line.size() == 1 ? width : lineWidth + spaceWidth + width;
        }
        if (!line.isEmpty()) {
            lines.add(List.copyOf(line));
        }
        return List.copyOf(lines);
    }

    /**
     * Draws the laid-out words centred per line, raises the active word by hopOffset, and returns
     * the Y after the last line. Highlight width is spent on words and on the spaces between words
     * within a line but not across line breaks, matching how totalWidth is summed, so progress 1
     * lights every word fully.
     */
    private static int renderHopUpWords(class_332 graphics, class_310 minecraft, SpotifyConfig config, List<List<HopWord>> lines,
                                        int lyricX, int lyricWidth, int startY, float highlightProgress,
                                        int activeWordIndex, int hopOffset, int textAlpha) {
        int spaceWidth = minecraft.field_1772.method_27525(lyricText(" ", config));
        int totalWidth = lines.stream()
                .mapToInt(line -> line.stream().mapToInt(HopWord::width).sum() + Math.max(0, line.size() - 1) * spaceWidth)
                .sum();
        int remainingHighlight = Math.round(totalWidth * highlightProgress);
        int lineY = startY;
        for (List<HopWord> line : lines) {
            int lineWidth = line.stream().mapToInt(HopWord::width).sum() + Math.max(0, line.size() - 1) * spaceWidth;
            int wordX = lyricX + (lyricWidth - lineWidth) / 2;
            for (int index = 0; index < line.size(); index++) {
                HopWord word = line.get(index);
                int renderedY = word.index() == activeWordIndex ? lineY - hopOffset : lineY;
                class_2561 component = lyricText(word.text(), config);
                graphics.method_51439(minecraft.field_1772, component, wordX, renderedY, withAlpha(0x888888, textAlpha), false);
                int wordHighlight = Math.clamp(remainingHighlight, 0, word.width());
                if (wordHighlight > 0) {
                    graphics.method_44379(wordX, renderedY - 1, wordX + wordHighlight, renderedY + 10);
                    graphics.method_51439(minecraft.field_1772, component, wordX, renderedY, withAlpha(0xFFFFFF, textAlpha), textAlpha > 96);
                    graphics.method_44380();
                }
                remainingHighlight -= word.width();
                wordX += word.width();
                if (index + 1 < line.size()) {
                    remainingHighlight -= spaceWidth;
                    wordX += spaceWidth;
                }
            }
            lineY += 11;
        }
        return lineY;
    }

    /**
     * Minutes and seconds, truncated and floored at 0; 65432 ms is 65 s, shown as 1:05. Minutes
     * are not rolled into hours.
     */
    private static String formatTime(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds) / 1000L;
        return totalSeconds / 60L + ":" + String.format("%02d", totalSeconds % 60L);
    }

    /**
     * Wraps text as a literal component; when lyricsFont is "uniform", returns a copy styled with
     * that font. Layout measuring and drawing both go through here, so measured widths match drawn
     * ones.
     */
    private static class_2561 lyricText(String text, SpotifyConfig config) {
        class_2561 component = class_2561.method_43470(text);
        if ("uniform".equals(config.lyricsFont)) {
            return component.method_27661().method_27694(style -> style.method_27704(new class_11719.class_11721(class_2960.method_60656("uniform"))));
        }
        return component;
    }

    /**
     * Replaces the top byte with the clamped alpha and keeps only the low 24 bits of rgb; an alpha
     * of 128 gives a top byte of 0x80.
     */
    private static int withAlpha(int rgb, int alpha) {
        return Math.clamp(alpha, 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Null or blank text becomes empty and text that fits is returned unchanged. Otherwise the
     * text is cut to maxWidth minus the ellipsis width and the ellipsis is appended, so the result
     * fits maxWidth.
     */
    private static String trimToWidth(class_310 minecraft, String text, int maxWidth) {
        if (text == null || text.isBlank()) return "";
        if (minecraft.field_1772.method_1727(text) <= maxWidth) return text;
        return minecraft.field_1772.method_27523(text, maxWidth - minecraft.field_1772.method_1727("…")) + "…";
    }

    /**
     * A word produced by layoutHopWords: its text, its position in the whole lyric line, and its
     * measured width.
     */
    @Environment(EnvType.CLIENT)
    private record HopWord(String text, int index, int width) {
    }
}
