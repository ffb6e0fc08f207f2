package dev.cylelin.spotifycontrol.spotify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.cylelin.spotifycontrol.SpotifyControlMod;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SpotifyAuthCallbackServer implements AutoCloseable {
    private static final String SUCCESS_HTML = """
            <!DOCTYPE html>
            <html>
            <head><title>MusiMenu</title></head>
            <body style="font-family: sans-serif; background: #121212; color: #1DB954; text-align: center; padding-top: 4rem;">
            <h1>Spotify linked!</h1>
            <p>You can close this tab and return to Minecraft.</p>
            </body>
            </html>
            """;
    private static final String ERROR_HTML = """
            <!DOCTYPE html>
            <html>
            <head><title>MusiMenu</title></head>
            <body style="font-family: sans-serif; background: #121212; color: #ff5555; text-align: center; padding-top: 4rem;">
            <h1>Spotify could not be linked</h1>
            <p>Return to Minecraft and try again.</p>
            </body>
            </html>
            """;

    private final HttpServer server;
    private final String expectedState;
    /**
     * One daemon thread handles requests, so the server never keeps the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "spotify-oauth-callback");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Completed at most once; after the first callback settles it, later complete or
     * completeExceptionally calls have no effect.
     */
    private final CompletableFuture<String> authorizationCode = new CompletableFuture<>();

    public SpotifyAuthCallbackServer(String expectedState) throws IOException {
        this.expectedState = expectedState;
        // The port is fixed, so the constructor throws IOException when another process already
        // holds it.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8888), 0);
        this.server.createContext("/callback", this::handleCallback);
        this.server.setExecutor(executor);
        this.server.start();
    }

    public CompletableFuture<String> waitForAuthorizationCode() {
        // orTimeout acts on the shared future itself: if nothing completes it within 5 minutes, it
        // fails with TimeoutException for every waiter.
        return authorizationCode.orTimeout(Duration.ofMinutes(5).toMillis(), TimeUnit.MILLISECONDS);
    }

    private void handleCallback(HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        final String code = extractQueryParameter(query, "code");
        final String error = extractQueryParameter(query, "error");
        final String state = extractQueryParameter(query, "state");

        // A missing state gives false from equals, so a callback without a matching state is
        // rejected even when it carries a code.
        final boolean valid = code != null && !code.isBlank() && expectedState.equals(state);
        final byte[] responseBytes = (valid ? SUCCESS_HTML : ERROR_HTML).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        // The page is sent before the future is completed, so the browser still gets its answer if
        // the waiting code closes the server right away.
        exchange.sendResponseHeaders(valid ? 200 : 400, responseBytes.length);
        try (final OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(responseBytes);
        }

        if (valid) {
            authorizationCode.complete(code);
        } else {
            // Includes Spotify's error parameter when there is one; otherwise reports a generic
            // invalid callback.
            authorizationCode.completeExceptionally(new IOException(
                    error != null ? "Spotify authorization failed: " + error : "Spotify authorization callback was invalid"
            ));
        }
    }

    /**
     * Works on the raw query and decodes only the value; the first matching key wins and parts
     * without '=' are skipped. For example, code=a%20b&state=x gives "a b" for code.
     */
    private static String extractQueryParameter(String query, String key) {
        if (query == null || query.isBlank()) {
            return null;
        }

        for (String part : query.split("&")) {
            final String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].equals(key)) {
                return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting for open exchanges, and the thread is then
        // interrupted. A future still pending is failed so no waiter blocks forever, though its
        // message says timed out even when close is called early.
        server.stop(0);
        executor.shutdownNow();
        if (!authorizationCode.isDone()) {
            authorizationCode.completeExceptionally(new IOException("Spotify authorization timed out"));
        }
        SpotifyControlMod.LOGGER.debug("Spotify OAuth callback server stopped");
    }
}
