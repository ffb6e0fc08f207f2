/*
 * Holds up to five upcoming queue tracks, fetched through SpotifyApiClient, together with a status
 * line. request fetches only when the track id changes, and refresh forces a new fetch. The
 * volatile fields are written both by the caller and by the future's callbacks, and
 * requestedTrackId makes sure only results for the latest requested track are stored.
 */
package dev.cylelin.spotifycontrol.client.hud;

import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.QueueTrack;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SpotifyQueueCache {
	private static volatile String requestedTrackId = "";
	private static volatile List<QueueTrack> queue = List.of();
	private static volatile String status = "";

	private SpotifyQueueCache() {
	}

	public static void request(TrackInfo track) {
		request(track, false);
	}

	/** Re-fetches the queue even when the track has not changed. */
	public static void refresh(TrackInfo track) {
		request(track, true);
	}

	private static void request(TrackInfo track, boolean force) {
		// This reads as "no track, or not forced and the same id", so a forced call goes ahead
		// with the same id.
		if (!track.hasTrack() || !force && track.id().equals(requestedTrackId)) {
			return;
		}
		requestedTrackId = track.id();
		// The old queue is emptied before the fetch, so earlier entries never show under the new
		// track while it loads.
		queue = List.of();
		status = "Loading queue\u2026";
		SpotifyApiClient.fetchQueueTracks(5)
				.thenAccept(tracks -> {
					// A result that arrives after another track was requested is dropped.
					if (track.id().equals(requestedTrackId)) {
						queue = tracks;
						status = tracks.isEmpty() ? "Queue is empty" : "";
					}
				})
				.exceptionally(error -> {
					if (track.id().equals(requestedTrackId)) {
						status = "Queue unavailable";
					}
					return null;
				});
	}

	public static List<QueueTrack> tracks() {
		return queue;
	}

	public static String status() {
		return status;
	}
}
