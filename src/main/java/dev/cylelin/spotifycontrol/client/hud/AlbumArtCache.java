package dev.cylelin.spotifycontrol.client.hud;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Shares album artwork between HUD-like surfaces and extracts its dominant display colour. */
@Environment(EnvType.CLIENT)
public final class AlbumArtCache {
	/**
	 * The single texture id is reused for every track, so each registration takes the place of the
	 * previous artwork.
	 */
	private static final class_2960 TEXTURE_ID = SpotifyControlMod.id("album_art");
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	/**
	 * requestedTrackId is the track the cache currently wants. loadedTrackId only becomes equal to
	 * it after a texture for it is registered, and stale-result checks compare against
	 * requestedTrackId.
	 */
	private static volatile String requestedTrackId = "";
	private static volatile String loadedTrackId = "";
	private static volatile String status = "No artwork requested";
	/**
	 * Fallback colour, also returned by extractDominantColor when no sampled pixel qualifies.
	 */
	private static volatile int dominantRgb = 0x1DB954;
	/**
	 * Raw encoded bytes of the latest accepted artwork; callers only get a copy, through
	 * artworkBytesFor.
	 */
	private static volatile byte[] artworkBytes = new byte[0];

	private AlbumArtCache() {
	}

	public static class_2960 textureId() {
		return TEXTURE_ID;
	}

	public static void request(TrackInfo track) {
		// This check comes first because such URLs are not blank; only the id is recorded and no
		// download starts, so the bytes must arrive through provideBytes.
		if (track.hasTrack() && track.albumArtUrl() != null && track.albumArtUrl().startsWith("windows://")) {
			requestedTrackId = track.id();
			return;
		}
		if (!track.hasTrack() || track.albumArtUrl() == null || track.albumArtUrl().isBlank()) {
			clear();
			return;
		}
		// A repeat request for the same id does nothing, so a failed download is not retried until
		// the track changes or the cache is cleared.
		if (track.id().equals(requestedTrackId)) {
			return;
		}

		requestedTrackId = track.id();
		status = "Downloading artwork";
		load(track);
	}

	public static boolean hasArtFor(String trackId) {
		return trackId != null && trackId.equals(loadedTrackId);
	}

	public static String status() {
		return status;
	}

	public static int dominantRgb() {
		return dominantRgb;
	}

	public static byte[] artworkBytesFor(String trackId) {
		// The clone keeps callers from changing the cached bytes; any id other than the loaded
		// one, null included, gets an empty array.
		return hasArtFor(trackId) ? artworkBytes.clone() : new byte[0];
	}

	public static void provideBytes(String trackId, byte[] bytes) {
		// Ignored for missing input or when this track's art is already loaded; the bytes are
		// copied before being stored.
		if (trackId == null || trackId.isBlank() || bytes == null || bytes.length == 0 || hasArtFor(trackId)) {
			return;
		}
		requestedTrackId = trackId;
		artworkBytes = bytes.clone();
		status = "Decoding Windows Media artwork";
		Thread.startVirtualThread(() -> {
			try {
				class_1011 image = decodeArtwork(bytes);
				class_310.method_1551().execute(() -> registerTexture(trackId, image));
			} catch (Exception error) {
				// Failures only update status; loadedTrackId and the current texture keep their
				// old values.
				status = "Artwork failed: " + rootMessage(error);
			}
		});
	}

	private static CompletableFuture<Void> load(TrackInfo track) {
		// Captured up front so the callbacks compare against the track that started this download
		// rather than whatever is requested later.
		String targetTrackId = track.id();
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(track.albumArtUrl()))
					.header("Accept", "image/jpeg,image/png,image/*")
				.header("User-Agent", "MusiMenu/1.0")
					.timeout(Duration.ofSeconds(15))
					.GET()
					.build();
		} catch (IllegalArgumentException exception) {
			SpotifyControlMod.LOGGER.debug("Spotify returned an invalid album art URL", exception);
			status = "Artwork failed: " + rootMessage(exception);
			// URI.create throws IllegalArgumentException for an unparseable URL; an already
			// completed future is returned so nothing is sent.
			return CompletableFuture.completedFuture(null);
		}
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
				.thenAccept(response -> {
					try {
						// Error statuses (400 and up) and empty bodies become exceptions, so they
						// reach the exceptionally handler by the same route as decode errors.
						if (response.statusCode() >= 400) {
							throw new IllegalStateException("Album art download failed (" + response.statusCode() + ")");
						}
						if (response.body().length == 0) {
							throw new IllegalStateException("Album art download was empty");
						}
						byte[] bytes = response.body().clone();
						// Decoding happens on the HTTP completion thread; only storing and
						// registration are handed to the client thread.
						class_1011 image = decodeArtwork(bytes);
						class_310.method_1551().execute(() -> {
							// A late download of an earlier track must not replace the newer track's bytes.
							if (targetTrackId.equals(requestedTrackId)) {
								artworkBytes = bytes;
							}
							registerTexture(targetTrackId, image);
						});
					} catch (Exception exception) {
						// Wrapping keeps the original cause, which rootMessage later digs out for
						// the status text.
						throw new IllegalStateException("Unable to decode album art", exception);
					}
				})
				.exceptionally(error -> {
					status = "Artwork failed: " + rootMessage(error);
				SpotifyControlMod.LOGGER.warn("Failed to load Spotify artwork: {}", rootMessage(error));
					// Returning null completes the future normally once status is set and the
					// failure is logged.
					return null;
				});
	}

	private static void registerTexture(String trackId, class_1011 image) {
		// Runs on the client thread. An image for a track that is no longer requested is closed
		// instead of registered, so a late download never overwrites newer art.
		if (!trackId.equals(requestedTrackId)) {
			image.close();
			return;
		}

		class_310 minecraft = class_310.method_1551();
		// The colour is read from the image before the image is handed to the new texture.
		dominantRgb = extractDominantColor(image);
		minecraft.method_1531().method_4615(TEXTURE_ID);
		class_1043 texture = new class_1043(() -> "Spotify album art", image);
		minecraft.method_1531().method_4616(TEXTURE_ID, texture);
		loadedTrackId = trackId;
		status = "Artwork loaded (" + image.method_4307() + "\u00d7" + image.method_4323() + ")";
	}

	private static void clear() {
		// Skipping when nothing is requested or loaded avoids queueing a client task every time
		// request sees no track.
		if (requestedTrackId.isEmpty() && loadedTrackId.isEmpty()) {
			return;
		}
		requestedTrackId = "";
		loadedTrackId = "";
		artworkBytes = new byte[0];
		status = "No artwork requested";
		class_310.method_1551().execute(() -> class_310.method_1551().method_1531().method_4615(TEXTURE_ID));
	}

	/**
	 * Samples about a 24 by 24 grid: a 640-pixel dimension steps by 26 (640 / 24), and anything
	 * under 24 pixels steps by 1. Pixels are ABGR, so red is the low byte. Pixels whose channel
	 * average is below 24 or above 235 are skipped. The rest weigh their saturation plus 12: grey
	 * weighs 12 and pure red (255, 0, 0) weighs 267, which pulls the average toward vivid colours.
	 * The result is 0xRRGGBB.
	 */
	private static int extractDominantColor(class_1011 image) {
		long red = 0;
		long green = 0;
		long blue = 0;
		long weightTotal = 0;
		int stepX = Math.max(1, image.method_4307() / 24);
		int stepY = Math.max(1, image.method_4323() / 24);
		int[] pixels = image.method_48463();
		for (int y = 0; y < image.method_4323(); y += stepY) {
			for (int x = 0; x < image.method_4307(); x += stepX) {
				int abgr = pixels[y * image.method_4307() + x];
				int r = abgr & 0xFF;
				int g = (abgr >>> 8) & 0xFF;
				int b = (abgr >>> 16) & 0xFF;
				int maximum = Math.max(r, Math.max(g, b));
				int minimum = Math.min(r, Math.min(g, b));
				int saturation = maximum - minimum;
				int brightness = (r + g + b) / 3;
				if (brightness < 24 || brightness > 235) {
					continue;
				}
				int weight = Math.max(1, saturation + 12);
				red += (long) r * weight;
				green += (long) g * weight;
				blue += (long) b * weight;
				weightTotal += weight;
			}
		}
		// Every sampled pixel was too dark or too bright.
		if (weightTotal == 0) {
			return 0x1DB954;
		}
		int r = Math.clamp((int) (red / weightTotal), 0, 255);
		int g = Math.clamp((int) (green / weightTotal), 0, 255);
		int b = Math.clamp((int) (blue / weightTotal), 0, 255);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Follows getCause to the deepest throwable and uses its message, or its simple class name
	 * when the message is null.
	 */
	private static String rootMessage(Throwable error) {
		Throwable cause = error;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
	}

	static class_1011 decodeArtwork(byte[] bytes) throws Exception {
		// Data with the PNG signature goes straight to class_1011.method_49277; anything else goes
		// through ImageIO, whose read returns null for formats it cannot read.
		if (isPng(bytes)) {
			return class_1011.method_49277(bytes);
		}

		BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(bytes));
		if (buffered == null) {
			throw new IllegalStateException("Unsupported artwork format");
		}
		class_1011 nativeImage = new class_1011(buffered.getWidth(), buffered.getHeight(), false);
		for (int y = 0; y < buffered.getHeight(); y++) {
			for (int x = 0; x < buffered.getWidth(); x++) {
				int argb = buffered.getRGB(x, y);
				// ImageIO gives ARGB, so red and blue swap places while alpha and green stay:
				// 0xFF112233 becomes 0xFF332211.
				int abgr = (argb & 0xFF00FF00)
						| ((argb & 0x00FF0000) >> 16)
						| ((argb & 0x000000FF) << 16);
				nativeImage.method_4305(x, y, abgr);
			}
		}
		return nativeImage;
	}

	private static boolean isPng(byte[] bytes) {
		// Arrays shorter than the eight-byte signature are never treated as PNG.
		return bytes.length >= 8
				&& (bytes[0] & 0xFF) == 0x89
				&& bytes[1] == 0x50
				&& bytes[2] == 0x4E
				&& bytes[3] == 0x47
				&& bytes[4] == 0x0D
				&& bytes[5] == 0x0A
				&& bytes[6] == 0x1A
				&& bytes[7] == 0x0A;
	}
}
