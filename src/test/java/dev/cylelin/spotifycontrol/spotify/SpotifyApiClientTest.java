package dev.cylelin.spotifycontrol.spotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SpotifyApiClientTest {
    static {
        // Runs once when the class loads, before any test method.
        TestGame.prepare();
    }

    @Test
    void compensatesHalfTheRoundTripCappedAt250MsAndTheDuration() {
        PlaybackState playing = new PlaybackState(new TrackInfo("a", "A", "X", null, 100_000L), true, 10_000L, 0L);
        // Half the round trip is added: 200 ms adds 100, giving 10 100; 2 000 ms would add 1 000
        // but is capped at 250, giving 10 250.
        assertEquals(10_100L, SpotifyApiClient.compensateTransportLatency(playing, 200L).progressMs());
        assertEquals(10_250L, SpotifyApiClient.compensateTransportLatency(playing, 2_000L).progressMs());
        PlaybackState nearEnd = new PlaybackState(playing.track(), true, 99_900L, 0L);
        // 99 900 + 200 would pass the 100 000 ms duration, so progress stops at the duration.
        assertEquals(100_000L, SpotifyApiClient.compensateTransportLatency(nearEnd, 400L).progressMs());
        PlaybackState paused = new PlaybackState(playing.track(), false, 10_000L, 0L);
        // A paused state comes back as the same object, because its progress does not move.
        assertSame(paused, SpotifyApiClient.compensateTransportLatency(paused, 400L));
    }

    @Test
    void parsesPlaybackJson() {
        PlaybackState state = SpotifyApiClient.parsePlayback(JsonParser.parseString("""
                {"is_playing":true,"progress_ms":4200,"shuffle_state":true,"repeat_state":"track",
                 "device":{"id":"d1","name":"Desk"},"context":{"type":"album","uri":"spotify:album:x1"},
                 "item":{"id":"t1","name":"Song","duration_ms":180000,"artists":[{"name":"Ann"},{"name":"Bo"}],
                  "album":{"name":"Record","images":[{"url":"http://img/large"},{"url":"http://img/small"}]}}}
                """).getAsJsonObject());
        // Artists are joined with ", ", the first album image is taken as the art URL, and the
        // context type and URI come from "context".
        assertEquals(new TrackInfo("t1", "Song", "Ann, Bo", "http://img/large", "Record", "album", "spotify:album:x1", "",
                180_000L), state.track());
        assertEquals(true, state.playing());
        assertEquals(4_200L, state.progressMs());
        assertEquals(true, state.shuffle());
        assertEquals("track", state.repeatMode());
        assertEquals("d1", state.deviceId());
        assertEquals("Desk", state.deviceName());

        // With no item, the track is the shared EMPTY instance (assertSame), while progress is
        // still read.
        PlaybackState noItem = SpotifyApiClient.parsePlayback(JsonParser.parseString(
                "{\"is_playing\":true,\"progress_ms\":900}").getAsJsonObject());
        assertSame(TrackInfo.EMPTY, noItem.track());
        assertEquals(900L, noItem.progressMs());
        // An empty images array gives a null art URL instead of failing.
        assertNull(SpotifyApiClient.parsePlayback(JsonParser.parseString(
                "{\"item\":{\"id\":\"t2\",\"album\":{\"images\":[]}}}").getAsJsonObject()).track().albumArtUrl());
    }

    @Test
    void namesThePlaylistBeingPlayed() throws Exception {
        // Linking first gives the fetch its tokens.
        LinkedSession.link();
        // Waits up to 10 s; if the future has not completed by then, get throws a
        // TimeoutException.
        TrackInfo track = SpotifyApiClient.fetchPlaybackState().get(10, TimeUnit.SECONDS).track();
        assertEquals("playlist", track.contextType());
        assertEquals("Evening Drive", track.contextName());
        // The source label comes out as the playlist name, the same as contextName.
        assertEquals("Evening Drive", track.sourceLabel());
    }
}
