/*
 * Runs Spotify's PKCE sign-in and token refresh, storing the results in the shared SpotifyConfig.
 * A sign-in takes a verifier from generateCodeVerifier, its challenge from generateCodeChallenge
 * and a state from generateState, all sent in the buildAuthorizeUrl link. The code that the
 * redirect brings back is traded, with the same verifier, in exchangeAuthorizationCode.
 * refreshAccessTokenIfNeeded later swaps the refresh token for a new access token near expiry.
 * Both paths post a form to /api/token through requestToken, then storeTokens writes the tokens
 * and expiry and saves the config.
 */
package dev.cylelin.spotifycontrol.spotify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

/**
 * Spotify sign-in with the Authorization Code flow and PKCE (client ID only, no client secret).
 */
public final class SpotifyAuthManager {
    /**
     * Read once at class initialization, so setting the property afterwards has no effect.
     */
    private static final String ACCOUNTS_BASE = System.getProperty("musimenu.spotify.accountsUrl", "https://accounts.spotify.com");
    /**
     * OAuth requires the token exchange to send the same redirect URI as the authorize request, so
     * both requests use this constant.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:8888/callback";
    private static final String SCOPES = "user-read-playback-state user-modify-playback-state user-read-currently-playing"
            + " playlist-read-private playlist-read-collaborative";
    /**
     * With expiry at T, the token counts as valid only before T - 60000 ms, so a refresh starts a
     * minute early.
     */
    private static final long REFRESH_MARGIN_MS = 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * Guarded by the class lock of the synchronized refresh method.
     */
    private static CompletableFuture<Void> pendingRefresh;

    private SpotifyAuthManager() {
    }

    public static String generateCodeVerifier() {
        // 64 random bytes give 86 base64url characters, inside PKCE's range of 43 to 128.
        return randomUrlSafe(64);
    }

    public static String generateCodeChallenge(String verifier) {
        try {
            // The S256 challenge is the base64url form of the SHA-256 of the verifier: 32 bytes
            // become 43 characters.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    public static String generateState() {
        return randomUrlSafe(16);
    }

    public static String buildAuthorizeUrl(String clientId, String codeChallenge, String state) {
        // Map.of throws NullPointerException on a null clientId and has no fixed order, so the
        // order of query parameters can vary between calls.
        return ACCOUNTS_BASE + "/authorize?" + form(Map.of(
                "client_id", clientId,
                "response_type", "code",
                "redirect_uri", REDIRECT_URI,
                "code_challenge_method", "S256",
                "code_challenge", codeChallenge,
                "scope", SCOPES,
                "state", state
        ));
    }

    public static CompletableFuture<Void> exchangeAuthorizationCode(String clientId, String code, String codeVerifier) {
        return requestToken(Map.of(
                "grant_type", "authorization_code",
                "code", code,
                "redirect_uri", REDIRECT_URI,
                "client_id", clientId,
                "code_verifier", codeVerifier
        )).thenAccept(json -> {
            storeTokens(json);
            SpotifyControlMod.LOGGER.info("Spotify account linked");
        });
    }

    public static synchronized CompletableFuture<Void> refreshAccessTokenIfNeeded() {
        final SpotifyConfig config = SpotifyConfigManager.get();
        final boolean tokenValid = config.accessToken != null && !config.accessToken.isBlank()
                && System.currentTimeMillis() < config.tokenExpiresAtMs - REFRESH_MARGIN_MS;
        // Without a refresh token, an expired access token still yields a completed future rather
        // than an error.
        if (tokenValid || config.refreshToken == null || config.refreshToken.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        // Callers that arrive while a refresh is under way wait for the same one.
        if (pendingRefresh == null || pendingRefresh.isDone()) {
            // A failed request also completes pendingRefresh, so isDone is true and the next call
            // starts a new request.
            pendingRefresh = requestToken(Map.of(
                    "grant_type", "refresh_token",
                    "refresh_token", config.refreshToken,
                    "client_id", config.clientId
            )).thenAccept(json -> {
                storeTokens(json);
                SpotifyControlMod.LOGGER.debug("Spotify access token refreshed");
            });
        }
        return pendingRefresh;
    }

    private static CompletableFuture<JsonObject> requestToken(Map<String, String> parameters) {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(ACCOUNTS_BASE + "/api/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(form(parameters)))
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // A body that is not a JSON object makes parsing throw, which fails the returned
            // future.
            final JsonObject json = response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
            if (response.statusCode() >= 400) {
                final String message = json.has("error_description") ? json.get("error_description").getAsString()
                        : json.has("error") ? json.get("error").getAsString()
                        : "HTTP " + response.statusCode();
                // Throwing CompletionException keeps it from being wrapped again, so join reports
                // it with the IOException as its cause.
                throw new CompletionException(new IOException("Spotify token request failed: " + message));
            }
            return json;
        });
    }

    private static void storeTokens(JsonObject json) {
        final SpotifyConfig config = SpotifyConfigManager.get();
        config.accessToken = json.get("access_token").getAsString();
        // Spotify may or may not rotate the refresh token; keep the old one when none is sent.
        if (json.has("refresh_token")) {
            config.refreshToken = json.get("refresh_token").getAsString();
        }
        // expires_in is in seconds: 3600 gives now plus 3,600,000 ms.
        config.tokenExpiresAtMs = System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000L;
        SpotifyConfigManager.save();
    }

    private static String form(Map<String, String> parameters) {
        // Only values are encoded, by URLEncoder's form rules, so the spaces in SCOPES become '+'.
        return parameters.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static String randomUrlSafe(int byteCount) {
        final byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
