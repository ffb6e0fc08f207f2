/*
 * Checks how PlaybackClockSmoother.reconcile merges a freshly reported playback position into the
 * locally advanced one at time NOW. CURRENT, played 1 s ago from 10 s, expects 11 s now. The first
 * test traces each drift band with numbers. The second covers cases where the incoming state is
 * returned as the same object.
 */
package dev.cylelin.spotifycontrol.spotify.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PlaybackClockSmootherTest {
    private static final long NOW = 1_000_000L;
    private static final TrackInfo TRACK = new TrackInfo("a", "A", "X", null, 200_000L);
    // Local clock: 10 s a second ago, so 11 s expected now.
    private static final PlaybackState CURRENT = new PlaybackState(TRACK, true, 10_000L, NOW - 1_000L);

    private static PlaybackState reported(TrackInfo track, boolean playing, long progressMs) {
        return new PlaybackState(track, playing, progressMs, NOW);
    }

    /**
     * Reconciles a playing report of the same track at NOW, asserts the result is stamped NOW, and
     * returns its progress.
     */
    private static long reconciled(long reportedMs) {
        PlaybackState result = PlaybackClockSmoother.reconcile(CURRENT, reported(TRACK, true, reportedMs), NOW);
        assertEquals(NOW, result.updatedAtMs());
        return result.progressMs();
    }

    @Test
    void keepsSmallDriftCorrectsModerateByAQuarterAndTakesLargeAsReported() {
        // Drift from the expected 11,000: +200 and −350 are kept as 11,000. +800 becomes 11,000 +
        // 200 = 11,200. −1,200 becomes 11,000 − 300 = 10,700.
        assertEquals(11_000L, reconciled(11_200L));
        assertEquals(11_000L, reconciled(10_650L));
        assertEquals(11_200L, reconciled(11_800L));
        assertEquals(10_700L, reconciled(9_800L));
        PlaybackState seek = reported(TRACK, true, 12_201L);
        // A drift of +1,201 is beyond the corrected band, so the incoming state itself is
        // returned, as for a seek.
        assertSame(seek, PlaybackClockSmoother.reconcile(CURRENT, seek, NOW));
    }

    @Test
    void takesIncomingForAnotherTrackOrWhenPaused() {
        PlaybackState other = reported(new TrackInfo("b", "B", "Y", null, 200_000L), true, 11_100L);
        // assertSame checks identity: another track, a pause, or resuming from pause must take the
        // report untouched.
        assertSame(other, PlaybackClockSmoother.reconcile(CURRENT, other, NOW));
        PlaybackState paused = reported(TRACK, false, 11_100L);
        assertSame(paused, PlaybackClockSmoother.reconcile(CURRENT, paused, NOW));
        PlaybackState resumed = reported(TRACK, true, 11_100L);
        assertSame(resumed, PlaybackClockSmoother.reconcile(new PlaybackState(TRACK, false, 11_000L, NOW), resumed, NOW));
    }
}
