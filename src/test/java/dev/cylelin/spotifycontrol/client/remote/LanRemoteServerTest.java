package dev.cylelin.spotifycontrol.client.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LanRemoteServerTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;
    private static String token;

    @BeforeAll
    static void startRemote() throws Exception {
        TestGame.prepare();
        SpotifyConfig config = SpotifyConfigManager.get();
        try (ServerSocket probe = new ServerSocket(0)) {
            config.lanRemotePort = probe.getLocalPort();
        }
        config.lanRemoteEnabled = true;
        LanRemoteServer.tick();
        assertTrue(LanRemoteServer.isRunning(), LanRemoteServer.status());
        token = LanRemoteServer.pairingUrl().substring(LanRemoteServer.pairingUrl().indexOf('#') + 1);
        base = "http://127.0.0.1:" + config.lanRemotePort;
    }

    @AfterAll
    static void stopRemote() {
        LanRemoteServer.stop();
        TestGame.spotify.stop();
    }

    private static HttpResponse<String> send(String path, String tokenHeader, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (tokenHeader != null) request.header("X-MusiMenu-Token", tokenHeader);
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refusesRequestsWithoutTheRightToken() throws Exception {
        assertEquals(401, send("/api/state", null, null).statusCode());
        assertEquals(401, send("/api/state", token + "x", null).statusCode());
        assertEquals(401, send("/api/command", "wrong", "toggle").statusCode());
    }

    @Test
    void refusesWrongMethodAndOversizedCommands() throws Exception {
        assertEquals(405, send("/api/command", token, null).statusCode());
        assertEquals(413, send("/api/command", token, "v".repeat(65)).statusCode());
    }

    @Test
    void pairedClientSeesTheTrackAndItsCommandTakesEffect() throws Exception {
        SpotifyClientState.get().setPlaybackState(new PlaybackState(
                new TrackInfo("t1", "Remote Song", "Remote Artist", null, 180_000L), true, 1_000L,
                System.currentTimeMillis()));
        HttpResponse<String> state = send("/api/state", token, null);
        assertEquals(200, state.statusCode());
        assertTrue(state.body().contains("\"title\":\"Remote Song\""), state.body());
        assertTrue(state.body().contains("\"volume\":80"), state.body());

        assertEquals(202, send("/api/command", token, "volumeDown").statusCode());
        long deadline = System.currentTimeMillis() + 5_000L;
        while (SpotifyConfigManager.get().spotifyVolumePercent != 75 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        assertTrue(send("/api/state?token=" + token, null, null).body().contains("\"volume\":75"));
    }
}
