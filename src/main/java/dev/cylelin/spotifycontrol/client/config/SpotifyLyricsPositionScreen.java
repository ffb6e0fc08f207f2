/*
 * Lets the user place the media player HUD and the lyrics box, one page at a time, with each page
 * built as a fresh screen that shares the same parent. Each init copies positions from the config
 * into pixel fields. The sliders and preset buttons edit those fields, and save() clamps them to
 * the current screen bounds and writes them back. A slider holds a 0–1 fraction of the free travel
 * (screen size minus box size). A position is derived from that fraction, and sync() turns a pixel
 * value back into one. Changing page, opening the drag editor and closing all save first.
 */
package dev.cylelin.spotifycontrol.client.config;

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
public final class SpotifyLyricsPositionScreen extends class_437 {
	/**
	 * Box sizes in pixels, used to work out how far each box can move; COMPACT_HEIGHT takes the
	 * place of PLAYER_HEIGHT for the classic_disc style.
	 */
	private static final int PLAYER_WIDTH = 220;
	private static final int PLAYER_HEIGHT = 98;
	private static final int COMPACT_HEIGHT = 124;
	private static final int LYRICS_WIDTH = 220;
	private static final int LYRICS_HEIGHT = 52;
	/**
	 * Margin from the screen edges used by the corner buttons and by the default player X.
	 */
	private static final int EDGE = 8;
	/**
	 * Extra room reserved below the player when working out its lowest Y.
	 */
	private static final int QUEUE_HINT_HEIGHT = 12;

	/**
	 * Picks which set of controls init builds; it is fixed for the life of one screen instance.
	 */
	@Environment(EnvType.CLIENT)
	private enum Page {
		PLAYER,
		LYRICS
	}

	private final class_437 parent;
	private final Page page;
	private int playerX;
	private int playerY;
	/**
	 * Copied from the config; this screen sets it to auto, above, below or custom.
	 */
	private String lyricsMode;
	private int lyricsX;
	private int lyricsY;
	private PositionSlider xSlider;
	private PositionSlider ySlider;

	public SpotifyLyricsPositionScreen(class_437 parent) {
		this(parent, Page.PLAYER);
	}

	private SpotifyLyricsPositionScreen(class_437 parent, Page page) {
		super(class_2561.method_43470("MusiMenu Positioning"));
		this.parent = parent;
		this.page = page;
	}

	@Override protected void method_25426() {
		// read on each init, so a child screen's saved change shows on return
		SpotifyConfig config = SpotifyConfigManager.get();
		this.playerX = config.hudAnchorX;
		this.playerY = config.hudAnchorY;
		this.lyricsMode = config.lyricsPositionMode;
		// A negative stored anchor means unset, so the lyrics fall back to (8, 110).
		this.lyricsX = config.lyricsAnchorX >= 0 ? config.lyricsAnchorX : EDGE;
		this.lyricsY = config.lyricsAnchorY >= 0 ? config.lyricsAnchorY : 110;
		// An unset player X defaults to the right edge: on a 480-wide screen maxPlayerX is 260, so
		// playerX becomes 252.
		if (this.playerX < 0) this.playerX = Math.max(0, maxPlayerX() - EDGE);
		int centerX = this.field_22789 / 2;
		// Left edge of a 308-wide column of controls centred on the screen, 154 px either side.
		int x = centerX - 154;
		// Tab buttons: the one for the current page is made inactive so it cannot reopen itself.
		method_37063(class_4185.method_46430(class_2561.method_43470("Media Player"), button -> switchPage(Page.PLAYER))
			.method_46434(x, 32, 150, 20).method_46431()).field_22763 = page != Page.PLAYER;
		method_37063(class_4185.method_46430(class_2561.method_43470("Lyrics"), button -> switchPage(Page.LYRICS))
			.method_46434(centerX + 4, 32, 150, 20).method_46431()).field_22763 = page != Page.LYRICS;
		if (page == Page.PLAYER) initPlayer(centerX, x);
		else initLyrics(centerX, x);
	}

	private void initPlayer(int centerX, int x) {
		// Sliders take their start fraction from the pixel fields, so they must be built after
		// init has loaded those fields.
		xSlider = method_37063(new PositionSlider(x, 64, 308, true, normalizedPlayerX(), false));
		ySlider = method_37063(new PositionSlider(x, 90, 308, false, normalizedPlayerY(), false));
		method_37063(class_4185.method_46430(class_2561.method_43470("Top Left"), b -> applyPlayer(false, false)).method_46434(x, 120, 72, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Top Right"), b -> applyPlayer(true, false)).method_46434(x + 78, 120, 72, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Bottom Left"), b -> applyPlayer(false, true)).method_46434(centerX + 4, 120, 72, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Bottom Right"), b -> applyPlayer(true, true)).method_46434(centerX + 82, 120, 72, 20).method_46431());
		// Saves first so the drag editor starts from the current values; on return, init reloads
		// whatever the editor saved.
		method_37063(class_4185.method_46430(class_2561.method_43470("Open Drag Editor"), b -> { save(); field_22787.method_1507(new SpotifyHudEditorScreen(this)); }).method_46434(x, 150, 308, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> close()).method_46434(centerX - 75, 180, 150, 20).method_46431());
	}

	private void initLyrics(int centerX, int x) {
		// Mode buttons only change lyricsMode; the position fields and sliders keep their values.
		method_37063(class_4185.method_46430(class_2561.method_43470("Follow Player"), b -> applyLyricsMode("auto")).method_46434(x, 64, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Above Player"), b -> applyLyricsMode("above")).method_46434(centerX - 50, 64, 100, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Below Player"), b -> applyLyricsMode("below")).method_46434(centerX + 56, 64, 98, 20).method_46431());
		xSlider = method_37063(new PositionSlider(x, 92, 308, true, normalizedLyricsX(), true));
		ySlider = method_37063(new PositionSlider(x, 118, 308, false, normalizedLyricsY(), true));
		method_37063(class_4185.method_46430(class_2561.method_43470("Top Left"), b -> applyLyrics(EDGE, EDGE)).method_46434(x, 148, 98, 20).method_46431());
		// Half the travel centres the box: with maxLyricsX at 260 the left edge is 130, so the
		// 220-wide box spans 130–350, centred on 240 of a 480-wide screen.
		method_37063(class_4185.method_46430(class_2561.method_43470("Top Center"), b -> applyLyrics(maxLyricsX() / 2, EDGE)).method_46434(centerX - 50, 148, 100, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Top Right"), b -> applyLyrics(maxLyricsX() - EDGE, EDGE)).method_46434(centerX + 56, 148, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Bottom Left"), b -> applyLyrics(EDGE, maxLyricsY() - EDGE)).method_46434(x, 172, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Bottom Center"), b -> applyLyrics(maxLyricsX() / 2, maxLyricsY() - EDGE)).method_46434(centerX - 50, 172, 100, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Bottom Right"), b -> applyLyrics(maxLyricsX() - EDGE, maxLyricsY() - EDGE)).method_46434(centerX + 56, 172, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> close()).method_46434(centerX - 75, 206, 150, 20).method_46431());
	}

	private void switchPage(Page target) {
		// Saving before the swap keeps this page's edits, because the new instance reloads from
		// the config.
		save();
		field_22787.method_1507(new SpotifyLyricsPositionScreen(parent, target));
	}

	/**
	 * Snaps the player EDGE pixels in from the two chosen edges, then moves both sliders to match
	 * without running their value callbacks.
	 */
	private void applyPlayer(boolean right, boolean bottom) {
		this.playerX = right ? maxPlayerX() - EDGE : EDGE;
		this.playerY = bottom ? maxPlayerY() - EDGE : EDGE;
		xSlider.sync();
		ySlider.sync();
	}

	private void applyLyricsMode(String mode) {
		this.lyricsMode = mode;
	}

	private void applyLyrics(int x, int y) {
		// Any explicit position sets custom mode, just as dragging a lyrics slider does.
		this.lyricsMode = "custom";
		// Clamped because on a screen smaller than the box maxLyricsX is 0, so EDGE or max minus
		// EDGE would fall outside 0..max.
		this.lyricsX = Math.clamp(x, 0, maxLyricsX());
		this.lyricsY = Math.clamp(y, 0, maxLyricsY());
		xSlider.sync();
		ySlider.sync();
	}

	/**
	 * Reads the style from the config on every call, so the vertical bound follows the current
	 * style.
	 */
	private int playerHeight() {
		return "classic_disc".equals(SpotifyConfigManager.get().mediaPlayerStyle) ? COMPACT_HEIGHT : PLAYER_HEIGHT;
	}

	/**
	 * Free horizontal travel; it is 0 when the screen is narrower than the box.
	 */
	private int maxPlayerX() {
		return Math.max(0, this.field_22789 - PLAYER_WIDTH);
	}

	/**
	 * On a 270-tall screen this gives 270 - 98 - 12 = 160, or 134 for classic_disc.
	 */
	private int maxPlayerY() {
		return Math.max(0, this.field_22790 - playerHeight() - QUEUE_HINT_HEIGHT);
	}

	private int maxLyricsX() {
		return Math.max(0, this.field_22789 - LYRICS_WIDTH);
	}

	private int maxLyricsY() {
		return Math.max(0, this.field_22790 - LYRICS_HEIGHT);
	}

	/**
	 * Converts pixels to a fraction by clamping into range first, so a stored value past the edge
	 * maps to 1.0; with no travel it returns 0.0 instead of dividing by zero.
	 */
	private double normalizedPlayerX() {
		return maxPlayerX() == 0 ? 0.0 : (double) Math.clamp(playerX, 0, maxPlayerX()) / maxPlayerX();
	}

	private double normalizedPlayerY() {
		return maxPlayerY() == 0 ? 0.0 : (double) Math.clamp(playerY, 0, maxPlayerY()) / maxPlayerY();
	}

	private double normalizedLyricsX() {
		return maxLyricsX() == 0 ? 0.0 : (double) Math.clamp(lyricsX, 0, maxLyricsX()) / maxLyricsX();
	}

	private double normalizedLyricsY() {
		return maxLyricsY() == 0 ? 0.0 : (double) Math.clamp(lyricsY, 0, maxLyricsY()) / maxLyricsY();
	}

	/**
	 * Clamps every value to the bounds of the current window size before writing, then saves the
	 * whole config.
	 */
	private void save() {
		SpotifyConfig config = SpotifyConfigManager.get();
		config.hudAnchorX = Math.clamp(playerX, 0, maxPlayerX());
		config.hudAnchorY = Math.clamp(playerY, 0, maxPlayerY());
		config.lyricsPositionMode = lyricsMode;
		config.lyricsAnchorX = Math.clamp(lyricsX, 0, maxLyricsX());
		config.lyricsAnchorY = Math.clamp(lyricsY, 0, maxLyricsY());
		SpotifyConfigManager.save();
	}

	private void close() {
		save();
		field_22787.method_1507(parent);
	}

	/**
	 * Escape goes through close(), so leaving this way also saves.
	 */
	@Override public void method_25419() { close(); }

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, this.field_22789 / 2, 10, 0xFFFFFFFF);
		String status = page == Page.PLAYER ? "Media player position" : "Lyrics mode: " + lyricsMode;
		context.method_25300(field_22793, status, this.field_22789 / 2, 21, 0xFF999999);
	}

	@Environment(EnvType.CLIENT)
	private final class PositionSlider extends class_357 {
		private final boolean horizontal;
		private final boolean lyrics;

        private PositionSlider(int x, int y, int width, boolean horizontal, double value, boolean lyrics) {
			// Starts with an empty label; the real one is built by the call below once horizontal
			// and lyrics are set.
			super(x, y, width, 20, class_2561.method_43473(), value);
			this.horizontal = horizontal;
			this.lyrics = lyrics;
			method_25346();
		}

		@Override protected void method_25346() {
			String target = lyrics ? "Lyrics" : "Player";
			// The label shows the pixel value, not the 0–1 fraction.
			int pixel = lyrics ? (horizontal ? lyricsX : lyricsY) : (horizontal ? playerX : playerY);
			method_25355(class_2561.method_43470(target + " " + (horizontal ? "horizontal" : "vertical") + ": " + pixel));
		}

		/**
		 * Runs when the user moves the slider: it scales the fraction by the current travel, so
		 * 0.5 with maxPlayerX at 260 gives playerX 130; a lyrics slider also switches to custom
		 * mode.
		 */
		@Override protected void method_25344() {
			if (lyrics) {
				lyricsMode = "custom";
				if (horizontal) lyricsX = (int) Math.round(field_22753 * maxLyricsX());
				else lyricsY = (int) Math.round(field_22753 * maxLyricsY());
			} else {
				if (horizontal) playerX = (int) Math.round(field_22753 * maxPlayerX());
				else playerY = (int) Math.round(field_22753 * maxPlayerY());
			}
			method_25346();
		}

		/**
		 * Sets the fraction straight from the pixel fields without running the value callback, so
		 * a button's exact pixel position is not recomputed from the fraction; then refreshes the
		 * label.
		 */
		private void sync() {
			this.field_22753 = lyrics
				? (horizontal ? normalizedLyricsX() : normalizedLyricsY())
				: (horizontal ? normalizedPlayerX() : normalizedPlayerY());
			method_25346();
		}
	}
}
