/*
 * Tests the PKCE values, the authorize URL and token storage and refresh of SpotifyAuthManager
 * against whatever TestGame.prepare sets up. The refresh tests share one SpotifyConfig from
 * SpotifyConfigManager.get(). Each refresh returns a future that the test waits on for at most 10
 * seconds. A failed refresh shows up as the ExecutionException that get throws.
 */
package dev.cylelin.spotifycontrol.spotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class SpotifyAuthManagerTest {
    static {
        // Runs once when the class loads, before any test in it.
        TestGame.prepare();
    }

    @Test
    void buildsPkceValuesAndTheAuthorizeUrl() throws Exception {
        String verifier = SpotifyAuthManager.generateCodeVerifier();
        // A PKCE verifier must be 43 to 128 characters, all from the base64url alphabet.
        assertTrue(verifier.matches("[A-Za-z0-9_-]{43,128}"), verifier);
        // Recomputes the S256 challenge independently (SHA-256 of the verifier's ASCII bytes,
        // base64url without padding) to check generateCodeChallenge.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(challenge, SpotifyAuthManager.generateCodeChallenge(verifier));
        String state = SpotifyAuthManager.generateState();
        assertNotEquals(state, SpotifyAuthManager.generateState());

        URI url = URI.create(SpotifyAuthManager.buildAuthorizeUrl("my-client", challenge, state));
        Map<String, String> query = new HashMap<>();
        // Splits on the first '=' only and decodes after splitting, so an encoded '&' or '='
        // inside a value cannot break the pairs apart.
        for (String pair : url.getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        assertEquals("my-client", query.get("client_id"));
        assertEquals("http://127.0.0.1:8888/callback", query.get("redirect_uri"));
        assertEquals("S256", query.get("code_challenge_method"));
        assertEquals(challenge, query.get("code_challenge"));
        assertEquals(state, query.get("state"));
    }

    @Test
    void storesTokensAndRefreshesThemOnlyWhenAboutToExpire() throws Exception {
        TestGame.spotify.tokenLifetimeSeconds(30);
        long before = System.currentTimeMillis();
        LinkedSession.link();
        SpotifyConfig config = SpotifyConfigManager.get();
        String linked = config.accessToken;
        assertTrue(!linked.isBlank() && !config.refreshToken.isBlank());
        // The token is issued between before and now, so an expiry of issue time plus 30,000 ms
        // must fall between before + 30,000 and now + 30,000.
        assertTrue(config.tokenExpiresAtMs >= before + 30_000L && config.tokenExpiresAtMs <= System.currentTimeMillis() + 30_000L);
        // The tokens must also have been written to musimenu.json in the config directory, not
        // only held in memory.
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("musimenu.json"));
        assertTrue(saved.contains(linked) && saved.contains(config.refreshToken), saved);

        // 30 s left is inside the refresh margin.
        TestGame.spotify.tokenLifetimeSeconds(3600);
        SpotifyAuthManager.refreshAccessTokenIfNeeded().get(10, TimeUnit.SECONDS);
        String refreshed = config.accessToken;
        assertNotEquals(linked, refreshed);
        // The new token has about 3,600 s left, outside the margin, so this call must leave the
        // token unchanged.
        SpotifyAuthManager.refreshAccessTokenIfNeeded().get(10, TimeUnit.SECONDS);
        assertEquals(refreshed, config.accessToken);
    }

    @Test
    void failsARefusedRefreshWithTheServiceMessage() {
        SpotifyConfig config = SpotifyConfigManager.get();
        config.clientId = LinkedSession.CLIENT_ID;
        config.refreshToken = "not-a-refresh-token";
        // An expiry of 0 means the token is already expired, so the next call must attempt a
        // refresh with the unusable token.
        config.tokenExpiresAtMs = 0L;
        ExecutionException error = assertThrows(ExecutionException.class,
                () -> SpotifyAuthManager.refreshAccessTokenIfNeeded().get(10, TimeUnit.SECONDS));
        // The failure arrives as the cause of the ExecutionException, and the service's own error
        // text must survive in its message.
        assertTrue(error.getCause().getMessage().contains("Invalid refresh token"), error.getCause().getMessage());
    }
}
