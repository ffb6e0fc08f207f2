/*
 * Turns on the LAN remote from the Features screen on a free port and copies its pairing link. The
 * token from that link is used to read the state and send pause over HTTP. The test then confirms
 * through the Web API player that playback stopped.
 */
package dev.cylelin.spotifycontrol.jobs;

import static dev.cylelin.spotifycontrol.jobs.JobsSupport.player;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/** Job 19: the LAN remote turned on on its screen serves the state and takes commands with the pairing token. */
class LanRemoteTest {
    @Test
    void pairedPhoneSeesTheTrackAndPauses() throws Exception {
        Game game = TestGame.startLinked();
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        int port;
        // Port 0 picks a free port, which is released here before the screen binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The four backspaces remove up to four characters already in the port field before the
        // new port is typed.
        JobSteps.run(game, "key K", "button Features", "button LAN phone remote", "button LAN remote port",
                "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type " + port,
                "button LAN phone remote: OFF", "button Copy link");
        // The shown link holds the chosen port followed by '/#' and the token.
        assertTrue(game.run("screen").contains(":" + port + "/#"));
        // Copy link put the pairing link on the clipboard that is read here.
        String link = class_310.method_1551().field_1774.clipboard();
        // only ever to this machine, never to the LAN address the screen shows
        String base = "http://127.0.0.1:" + port + "/api/";
        String token = link.substring(link.indexOf('#') + 1);
        HttpClient http = HttpClient.newHttpClient();
        String state = http.send(HttpRequest.newBuilder(URI.create(base + "state")).header("X-MusiMenu-Token", token).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The state JSON carries the current track's title.
        assertTrue(state.contains("\"title\":\"Neon Harbor\""), state);
        http.send(HttpRequest.newBuilder(URI.create(base + "command")).header("X-MusiMenu-Token", token)
                .POST(HttpRequest.BodyPublishers.ofString("pause")).build(), HttpResponse.BodyHandlers.discarding());
        // A POST to the command path does not wait for playback to change, so the player is polled
        // until is_playing is false.
        TestGame.await(() -> !player().get("is_playing").getAsBoolean());
    }
}
