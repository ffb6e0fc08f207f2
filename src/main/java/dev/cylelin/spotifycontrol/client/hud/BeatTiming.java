package dev.cylelin.spotifycontrol.client.hud;

import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class BeatTiming {
    private static String trackId = "";
    private static double bpm = 120.0;
    private static boolean requested;

    private BeatTiming() {}

    public static double bpm(TrackInfo track) {
        if (track == null || !track.hasTrack()) {
            return 120.0;
        }
        if (!track.id().equals(trackId)) {
            trackId = track.id();
            bpm = 120.0;
            requested = false;
        }
        if (!requested && MusicProviderManager.isSpotify()) {
            requested = true;
            SpotifyApiClient.fetchTrackTempo(track.id())
                    .thenAccept(value -> {
                        // Only accept a plausible tempo for the track that is still current
                        if (track.id().equals(trackId) && Double.isFinite(value) && value >= 40.0 && value <= 240.0) {
                            bpm = value;
                        }
                    })
                    .exceptionally(ignored -> null);
        }
        return bpm;
    }
}
