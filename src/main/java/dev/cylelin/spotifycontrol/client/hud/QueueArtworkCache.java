/*
 * Keeps up to five cover textures, one per slot for the first five queue entries, each under its
 * own fixed id. request compares each slot's URL with the one that slot last requested, and only
 * changed slots are reset and downloaded. Download and decoding run on the HTTP client's threads;
 * registration runs on the client thread. register drops images whose URL is no longer requested,
 * and hasArtwork turns true only after registration.
 */
package dev.cylelin.spotifycontrol.client.hud;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.spotify.model.QueueTrack;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Loads and retains the five visible queue covers. */
@Environment(EnvType.CLIENT)
public final class QueueArtworkCache {
	private static final int SLOTS = 5;
	private static final class_2960[] TEXTURES = new class_2960[SLOTS];
	/**
	 * Indexed by slot: REQUESTED holds the URL last asked for, LOADED the URL whose texture is
	 * registered, and "" means none.
	 */
	private static final String[] REQUESTED = new String[SLOTS];
	private static final String[] LOADED = new String[SLOTS];
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	static {
		for (int index = 0; index < SLOTS; index++) {
			TEXTURES[index] = SpotifyControlMod.id("queue_art_" + index);
			REQUESTED[index] = "";
			LOADED[index] = "";
		}
	}

	private QueueArtworkCache() {
	}

	public static void request(List<QueueTrack> queue) {
		for (int index = 0; index < SLOTS; index++) {
			// Slots past the end of the queue get "" and a null URL counts as "", so a shorter
			// queue resets the trailing slots.
			String url = index < queue.size() ? queue.get(index).albumArtUrl() : "";
			if (url == null) {
				url = "";
			}
			if (Objects.equals(url, REQUESTED[index])) {
				continue;
			}
			REQUESTED[index] = url;
			LOADED[index] = "";
			int slot = index;
			// Queued on the client thread for each changed slot, including slots that just became
			// empty.
			class_310.method_1551().execute(() -> class_310.method_1551().method_1531().method_4615(TEXTURES[slot]));
			if (!url.isBlank()) {
				load(slot, url);
			}
		}
	}

	public static boolean hasArtwork(int index, String url) {
		return index >= 0 && index < SLOTS && url != null && url.equals(LOADED[index]);
	}

	public static class_2960 texture(int index) {
		// Out-of-range indexes are clamped to the nearest slot: -1 gives 0 and 7 gives 4.
		return TEXTURES[Math.clamp(index, 0, SLOTS - 1)];
	}

	/**
	 * Failures leave the slot without art: a bad URL, status 400 or above, an empty body or a
	 * network error. Only decode errors are logged, at debug level. A failed URL is not retried
	 * until that slot's URL changes.
	 */
	private static void load(int slot, String url) {
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(url))
					.header("Accept", "image/jpeg,image/png,image/*")
					.header("User-Agent", "MusiMenu/1.0")
					.timeout(Duration.ofSeconds(15))
					.GET()
					.build();
		} catch (IllegalArgumentException error) {
			return;
		}

		HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
				.thenAccept(response -> {
					if (response.statusCode() >= 400 || response.body().length == 0) {
						return;
					}
					try {
						class_1011 image = AlbumArtCache.decodeArtwork(response.body());
						class_310.method_1551().execute(() -> register(slot, url, image));
					} catch (Exception exception) {
						SpotifyControlMod.LOGGER.debug("Unable to decode queued track artwork", exception);
					}
				})
				.exceptionally(error -> null);
	}

	private static void register(int slot, String url, class_1011 image) {
		// Runs on the client thread; an image for a URL replaced in the meantime is closed instead
		// of registered.
		if (!url.equals(REQUESTED[slot])) {
			image.close();
			return;
		}
		var minecraft = class_310.method_1551();
		minecraft.method_1531().method_4615(TEXTURES[slot]);
		minecraft.method_1531().method_4616(TEXTURES[slot], new class_1043(() -> "Spotify queue artwork " + slot, image));
		LOADED[slot] = url;
	}
}
