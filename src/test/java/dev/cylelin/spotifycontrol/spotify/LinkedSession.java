package dev.cylelin.spotifycontrol.spotify;

import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

/** Links a Spotify session against the stand-in the way the connect screen does, with the browser's part done here. */
public final class LinkedSession {
    public static final String CLIENT_ID = "test-client";

    private LinkedSession() {
    }

    /**
     * Requests the authorize URL directly, reads the code from the redirect, then exchanges it
     * with the same verifier after setting clientId.
     */
    public static void link() throws Exception {
        String verifier = SpotifyAuthManager.generateCodeVerifier();
        String url = SpotifyAuthManager.buildAuthorizeUrl(CLIENT_ID, SpotifyAuthManager.generateCodeChallenge(verifier),
                SpotifyAuthManager.generateState());
        // The default client does not follow redirects: the code is read from the Location header.
        String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        // This takes the raw value of the code parameter; with no code in the URL, the whole
        // location string is returned.
        String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
        SpotifyConfigManager.get().clientId = CLIENT_ID;
        // The exchange waits at most 10 s; a timeout or a failed exchange is thrown from link().
        SpotifyAuthManager.exchangeAuthorizationCode(CLIENT_ID, code, verifier).get(10, TimeUnit.SECONDS);
    }
}
