/*
 * Keeps the shown playback position steady when a new poll arrives for a track that is already
 * playing. reconcile projects both states to the same instant and compares them, and in any other
 * case it returns the incoming state unchanged.
 */
package dev.cylelin.spotifycontrol.spotify.model;

public final class PlaybackClockSmoother {
    private PlaybackClockSmoother() {
    }

    public static PlaybackState reconcile(PlaybackState current, PlaybackState incoming, long now) {
        if (current == null
                || incoming == null
                || !current.playing()
                || !incoming.playing()
                || !current.track().hasTrack()
                || !current.track().id().equals(incoming.track().id())) {
            return incoming;
        }

        long expectedProgress = projectedProgress(current, now);
        long reportedProgress = projectedProgress(incoming, now);
        // Example: current at 10,000 ms stamped 1,000 ms ago projects to 11,000, and incoming at
        // 11,600 stamped now gives a drift of 600, so the result is 11,000 + 150 = 11,150.
        long drift = reportedProgress - expectedProgress;

        // Large drift means a seek or skip: take the reported position as is.
        if (Math.abs(drift) > 1_200L) {
            return incoming;
        }

        // Small drift is ignored, moderate drift is corrected gradually.
        long correctedProgress = Math.abs(drift) <= 350L
                ? expectedProgress
                : expectedProgress + Math.round(drift * 0.25D);
        if (incoming.track().durationMs() > 0L) {
            correctedProgress = Math.clamp(correctedProgress, 0L, incoming.track().durationMs());
        }

        // The result is stamped with now, so later projections start from the corrected position.
        return new PlaybackState(
                incoming.track(),
                true,
                Math.max(0L, correctedProgress),
                now,
                incoming.shuffle(),
                incoming.repeatMode(),
                incoming.deviceId(),
                incoming.deviceName()
        );
    }

    private static long projectedProgress(PlaybackState state, long now) {
        // A stamp later than now adds no elapsed time.
        long progress = state.progressMs() + Math.max(0L, now - state.updatedAtMs());
        if (state.track().durationMs() > 0L) {
            return Math.clamp(progress, 0L, state.track().durationMs());
        }
        return Math.max(0L, progress);
    }
}
