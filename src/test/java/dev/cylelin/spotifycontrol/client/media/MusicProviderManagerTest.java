/*
 * Checks that MusicProviderManager keeps its own seek target while refreshed reports still show an
 * older position. The hold should end once the report agrees, the track changes, or about five
 * seconds pass. SpotifyApiClient calls move the server behind the hold, and each refresh reads the
 * result from SpotifyClientState.
 */
package dev.cylelin.spotifycontrol.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.LinkedSession;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MusicProviderManagerTest {
    static {
        TestGame.prepare();
    }

    /**
     * Caps each wait at 10 s, so a future that never completes fails the test instead of hanging
     * it.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static PlaybackState refreshed() throws Exception {
        await(MusicProviderManager.refresh());
        return SpotifyClientState.get().getPlaybackState();
    }

    /**
     * Allows under one second of drift, because the computed position keeps moving with time while
     * playing.
     */
    private static void assertNear(long expectedMs, PlaybackState state) {
        long progress = state.currentProgressMs();
        assertTrue(Math.abs(progress - expectedMs) < 1_000L, "position " + progress + ", expected about " + expectedMs);
    }

    // The stand-in seeks at once, so a stale report is made by moving its position back behind the mod's back.
    @Test
    void holdsTheSeekTargetAgainstStaleReportsUntilAgreementAnotherTrackOrTimeout() throws Exception {
        LinkedSession.link();
        SpotifyConfigManager.get().musicProvider = MusicProviderManager.SPOTIFY;
        refreshed();

        // seekBy returns the target. The direct seekTo(0) is the stale report, so after 1.5 s the
        // position should be the target plus 1,500, not about 1,500.
        long target = await(MusicProviderManager.seekBy(60_000L));
        await(SpotifyApiClient.seekTo(0L));
        Thread.sleep(1_500L);
        PlaybackState held = refreshed();
        assertNear(target + 1_500L, held);

        // Moving the server to the held position makes the report agree and ends the hold, so the
        // next jump to 0 shows as is.
        await(SpotifyApiClient.seekTo(held.currentProgressMs()));
        refreshed();
        await(SpotifyApiClient.seekTo(0L));
        assertNear(0L, refreshed());

        String trackId = SpotifyClientState.get().getPlaybackState().track().id();
        // Next, then previous, brings the same track back at about 0, because a different track
        // seen in between ends the hold.
        await(MusicProviderManager.seekBy(60_000L));
        await(SpotifyApiClient.nextTrack());
        refreshed();
        await(SpotifyApiClient.previousTrack());
        PlaybackState back = refreshed();
        assertEquals(trackId, back.track().id());
        assertNear(0L, back);

        await(MusicProviderManager.seekBy(60_000L));
        await(SpotifyApiClient.seekTo(0L));
        // After 5.1 s of stale reports the position is about 5,100, so by then the hold has timed
        // out.
        Thread.sleep(5_100L);
        assertNear(5_100L, refreshed());
    }
}
