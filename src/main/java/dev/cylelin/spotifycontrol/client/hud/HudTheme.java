/*
 * Computes the accent and background colours for overlays from config, the current track and the
 * player's world. resolve applies its layers in order: privacy mode returns a fixed grey at once;
 * otherwise a base palette comes from the theme name, then the artwork colour replaces it when
 * enabled and loaded for this track, then a biome colour is blended in. Each later layer overrides
 * the one before, so biome themes change the result even when artwork colours are on. Colours are
 * 0xRRGGBB ints with no alpha.
 */
package dev.cylelin.spotifycontrol.client.hud;

import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.awt.Color;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_310;

/** Shared theme resolution for the immersive overlays. */
@Environment(EnvType.CLIENT)
public final class HudTheme {
	private static final long RGB_CYCLE_MS = 12_000L;

	private HudTheme() {
	}

	public static Colors resolve(SpotifyConfig config, TrackInfo track) {
		if (config.privacyMode) {
			return new Colors(0xA0A0A0, 0x121212);
		}

		var colors = switch (config.colorTheme) {
			case "platform" -> platformColors(config, track);
			case "rgb" -> rgbColors();
			// Any theme name other than "platform" or "rgb" uses the configured accent and
			// background.
			default -> new Colors(config.accentRgb(), config.backgroundRgb());
		};
		if (config.dynamicArtworkColors && track != null && AlbumArtCache.hasArtFor(track.id())) {
			int artwork = AlbumArtCache.dominantRgb();
			// The background is the artwork colour at 12% brightness: 0x1DB954 gives (3, 22, 10),
			// that is 0x03160A.
			colors = new Colors(artwork, darken(artwork, 0.12f));
		}

		if (config.biomeThemes) {
			int biome = biomeAccent();
			if (biome >= 0) {
				// The accent keeps 42% of the current accent and takes 58% of the biome colour;
				// the background becomes the biome colour at 10% brightness.
				colors = new Colors(mix(colors.accent(), biome, 0.58f), darken(biome, 0.1f));
			}
		}
		return colors;
	}

	private static Colors platformColors(SpotifyConfig config, TrackInfo track) {
		String detectedSource = track == null ? "" : track.contextName();
		// When MusicProviderManager.isSpotify() is true the Spotify palette is used. Otherwise the
		// track's context name is used, or the configured provider label when that name is blank,
		// and it is lower-cased before substring matching. The checks run in order, so a name
		// containing both "youtube" and "spotify" gets the first palette.
		String source = MusicProviderManager.isSpotify()
				? "spotify"
			: ((detectedSource == null || detectedSource.isBlank()) ? config.windowsProviderLabel : detectedSource).toLowerCase(Locale.ROOT);
		if (source.contains("youtube")) {
			return new Colors(0xFF0033, 0x140006);
		}
		if (source.contains("soundcloud")) {
			return new Colors(0xFF5500, 0x180900);
		}
		if (source.contains("spotify")) {
			return new Colors(0x1DB954, 0x0F1712);
		}
		return new Colors(0xB8B8B8, 0x121212);
	}

	private static Colors rgbColors() {
		// Hue is the position within the 12-second cycle, from 0 to just under 1; 3,000 ms into a
		// cycle gives 0.25. The alpha byte from HSBtoRGB is masked off.
		float hue = (System.currentTimeMillis() % RGB_CYCLE_MS) / (float) RGB_CYCLE_MS;
		int accent = Color.HSBtoRGB(hue, 0.88f, 1.0f) & 0x00FFFFFF;
		int background = Color.HSBtoRGB(hue, 0.72f, 0.09f) & 0x00FFFFFF;
		return new Colors(accent, background);
	}

	private static int biomeAccent() {
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
			// -1 tells resolve to leave the colours unchanged when there is no player or world.
			return -1;
		}

		if (minecraft.field_1687.method_27983() == class_1937.field_25180) {
			return 0xE34234;
		}
		if (minecraft.field_1687.method_27983() == class_1937.field_25181) {
			return 0xA970FF;
		}

		// The biome key's path at the player's position is matched by substring in order, so
		// "frozen_ocean" hits the ocean check first. A biome without a key becomes "" and, like
		// any unmatched name, falls through to 0x75B85A.
		String biome = minecraft.field_1687.method_23753(minecraft.field_1724.method_24515())
				.method_40230()
				.map(key -> key.method_29177().method_12832())
				.orElse("");
		if (biome.contains("ocean") || biome.contains("river")) {
			return 0x33A7D8;
		}
		if (biome.contains("desert") || biome.contains("badlands") || biome.contains("savanna")) {
			return 0xE7B85C;
		}
		if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice")) {
			return 0xA9E8F2;
		}
		if (biome.contains("swamp")) {
			return 0x6B8E4E;
		}
		if (biome.contains("cherry")) {
			return 0xF48FB1;
		}
		if (biome.contains("forest") || biome.contains("jungle") || biome.contains("lush")) {
			return 0x4CAF63;
		}
		return 0x75B85A;
	}

	private static int darken(int rgb, float brightness) {
		// Each channel is scaled by the factor and rounded.
		int r = Math.round(((rgb >>> 16) & 0xFF) * brightness);
		int g = Math.round(((rgb >>> 8) & 0xFF) * brightness);
		int b = Math.round((rgb & 0xFF) * brightness);
		return (r << 16) | (g << 8) | b;
	}

	private static int mix(int first, int second, float secondWeight) {
		// Per-channel linear blend: secondWeight 0 returns first and 1 returns second.
		float firstWeight = 1.0f - secondWeight;
		int r = Math.round(((first >>> 16) & 0xFF) * firstWeight + ((second >>> 16) & 0xFF) * secondWeight);
		int g = Math.round(((first >>> 8) & 0xFF) * firstWeight + ((second >>> 8) & 0xFF) * secondWeight);
		int b = Math.round((first & 0xFF) * firstWeight + (second & 0xFF) * secondWeight);
		return (r << 16) | (g << 8) | b;
	}

	@Environment(EnvType.CLIENT)
	public record Colors(int accent, int background) {
	}
}
