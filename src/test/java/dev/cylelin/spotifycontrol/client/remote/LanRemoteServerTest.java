/*
 * Starts LanRemoteServer on a free local port and exercises it over HTTP with the token taken from
 * its pairing URL. The tests cover token checks, the method and body size limits, the state JSON,
 * and commands. They also cover an answer while the class lock is held, and late artwork from an
 * earlier track. The server, config and client state are set up once and shared by every test, so
 * playback state and the volume can carry from one test to another.
 */
package dev.cylelin.spotifycontrol.client.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.hud.AlbumArtCache;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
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
        // Binding port 0 and closing the probe yields a port that was free at that moment, for the
        // remote to bind next.
        try (ServerSocket probe = new ServerSocket(0)) {
            config.lanRemotePort = probe.getLocalPort();
        }
        config.lanRemoteEnabled = true;
        // One tick with lanRemoteEnabled set starts the server here. If it did not start, status()
        // supplies the reason as the failure message.
        LanRemoteServer.tick();
        assertTrue(LanRemoteServer.isRunning(), LanRemoteServer.status());
        // The token is everything after the '#' in the pairing URL.
        token = LanRemoteServer.pairingUrl().substring(LanRemoteServer.pairingUrl().indexOf('#') + 1);
        base = "http://127.0.0.1:" + config.lanRemotePort;
    }

    @AfterAll
    static void stopRemote() {
        LanRemoteServer.stop();
        TestGame.spotify.stop();
    }

    /**
     * A null tokenHeader sends no token header, and a null postBody sends a GET instead of a POST.
     */
    private static HttpResponse<String> send(String path, String tokenHeader, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (tokenHeader != null) request.header("X-MusiMenu-Token", tokenHeader);
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refusesRequestsWithoutTheRightToken() throws Exception {
        // Three requests are refused with 401: no token, the right token with one extra character,
        // and a wrong token on a command. The second shows that a prefix match is not enough.
        assertEquals(401, send("/api/state", null, null).statusCode());
        assertEquals(401, send("/api/state", token + "x", null).statusCode());
        assertEquals(401, send("/api/command", "wrong", "toggle").statusCode());
    }

    @Test
    void refusesWrongMethodAndOversizedCommands() throws Exception {
        // A GET on the command path gets 405, and a 65-byte command body gets 413.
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
        // The state reports volume 80 before the command. volumeDown should lower
        // spotifyVolumePercent to 75, and because 202 comes back before the change lands, the
        // config is polled for up to 5 s.
        assertTrue(state.body().contains("\"volume\":80"), state.body());

        assertEquals(202, send("/api/command", token, "volumeDown").statusCode());
        long deadline = System.currentTimeMillis() + 5_000L;
        while (SpotifyConfigManager.get().spotifyVolumePercent != 75 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        // The token is accepted as a query parameter as well as a header.
        assertTrue(send("/api/state?token=" + token, null, null).body().contains("\"volume\":75"));
    }

    @Test
    void aRequestIsAnsweredWhileTheRemoteHoldsItsLock() throws Exception {
        // stop() holds the class lock while it waits for the running handlers to end.
        synchronized (LanRemoteServer.class) {
            HttpRequest state = HttpRequest.newBuilder(URI.create(base + "/api/state")).header("X-MusiMenu-Token", token).build();
            assertEquals(200, HTTP.sendAsync(state, HttpResponse.BodyHandlers.discarding()).get(5, TimeUnit.SECONDS).statusCode());
        }
    }

    @Test
    void artworkOfAnEarlierTrackArrivingLateLeavesTheNewTracksArtwork() throws Exception {
        CountDownLatch lateAsked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch lateServed = new CountDownLatch(1);
        ByteArrayOutputStream latePng = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", latePng);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the old track's art, but only after release. It first signals that it was asked,
        // so the old image arrives after the new track's art is in place.
        images.createContext("/late", exchange -> {
            lateAsked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, latePng.size());
            exchange.getResponseBody().write(latePng.toByteArray());
            exchange.close();
            lateServed.countDown();
        });
        images.start();
        // The new track's art comes from the Spotify server TestGame runs, and is fetched again
        // below for comparison.
        String newArt = "http://127.0.0.1:" + TestGame.spotify.port() + "/image/3NeonHarborLanterns001";
        TrackInfo newTrack = new TrackInfo("3NeonHarborLanterns001", "Neon Harbor", "The Paper Lanterns", newArt, 192_000L);
        try {
            AlbumArtCache.request(new TrackInfo("old", "Old Song", "Old Artist",
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/late", 180_000L));
            assertTrue(lateAsked.await(10, TimeUnit.SECONDS));
            AlbumArtCache.request(newTrack);
            SpotifyClientState.get().setPlaybackState(new PlaybackState(newTrack, true, 0L, System.currentTimeMillis()));
            // Runs client tasks until the new track's art is cached. Only then is the old response
            // let go.
            TestGame.await(() -> {
                class_310.method_1551().runTasks();
                return AlbumArtCache.hasArtFor(newTrack.id());
            });
            release.countDown();
            assertTrue(lateServed.await(10, TimeUnit.SECONDS));
            // The late image is on its way to the client; give it the time to be handled.
            Thread.sleep(500L);
            class_310.method_1551().runTasks();
            // /api/artwork must still return exactly the new track's image bytes, so the late
            // image of the old track did not replace them.
            byte[] expected = HTTP.send(HttpRequest.newBuilder(URI.create(newArt)).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            assertArrayEquals(expected, HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/artwork"))
                    .header("X-MusiMenu-Token", token).build(), HttpResponse.BodyHandlers.ofByteArray()).body());
        } finally {
            // Released again in finally, so the handler is not left waiting its full 10 s when the
            // test fails early.
            release.countDown();
            images.stop(0);
        }
    }
}
