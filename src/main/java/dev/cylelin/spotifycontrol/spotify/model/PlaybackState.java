/*
 * Immutable snapshot of playback in which progressMs is the position at wall-clock time
 * updatedAtMs. currentProgressMs extrapolates it while playing, clamped to the track length when
 * that length is known.
 */
package dev.cylelin.spotifycontrol.spotify.model;

public record PlaybackState(
        TrackInfo track,
        boolean playing,
        long progressMs,
        long updatedAtMs,
        boolean shuffle,
        String repeatMode,
        String deviceId,
        String deviceName
) {
    /**
     * The stamp for EMPTY is taken once, when the class is initialised.
     */
    public static final PlaybackState EMPTY = new PlaybackState(
            TrackInfo.EMPTY,
            false,
            0L,
            System.currentTimeMillis(),
            false,
            "off",
            "",
            ""
    );

    public PlaybackState(TrackInfo track, boolean playing, long progressMs, long updatedAtMs) {
        this(track, playing, progressMs, updatedAtMs, false, "off", "", "");
    }

    public long currentProgressMs() {
        if (!playing) {
            return Math.max(0L, progressMs);
        }
        // Elapsed time is not floored at zero here, so a stamp in the future lowers the estimate
        // before clamping.
        long estimated = progressMs + (System.currentTimeMillis() - updatedAtMs);
        if (track.durationMs() > 0L) {
            return Math.clamp(estimated, 0L, track.durationMs());
        }
        return Math.max(0L, estimated);
    }

    public float progressRatio() {
        // An unknown or zero duration yields 0, which also avoids dividing by zero.
        if (track.durationMs() <= 0L) {
            return 0f;
        }
        return Math.min(1f, currentProgressMs() / (float) track.durationMs());
    }
}
