// Stands in for Spotify on 127.0.0.1: the accounts service (sign-in at /authorize as a user who approves, PKCE tokens
// at /api/token), the Web API player endpoints the mod calls (/v1/...) and the album images (/image/...). The lyrics
// services the mod asks are served on the same server by standin.lyrics.LyricsStandIn.
package standin.spotify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class SpotifyStandIn {
    private record Grant(String clientId, String redirectUri, String codeChallenge) {
    }

    private static final Pattern DEVICE_IDS = Pattern.compile("\"device_ids\"\\s*:\\s*\\[\\s*\"([^\"]*)\"");
    private static final Pattern PLAY_TRUE = Pattern.compile("\"play\"\\s*:\\s*true");

    private final HttpServer server;
    private final SpotifyPlayer player = new SpotifyPlayer();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private volatile int tokenLifetimeSeconds = Integer.getInteger("standin.spotify.tokenLifetimeSeconds", 3600);
    // Where the issued tokens are kept, so a linked game stays linked across restarts (null: kept in memory only)
    private Path tokenFile;

    private SpotifyStandIn(int port) throws IOException {
        // Serves plain HTTP on the loopback address only, whereas Spotify's accounts service, Web
        // API and image hosts are reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/api/token", this::token);
        server.createContext("/v1/", this::webApi);
        server.createContext("/image/", this::image);
        standin.lyrics.LyricsStandIn.register(server);
        server.start();
    }

    /** Arguments: PORT [TOKEN_FILE]. */
    public static void main(String[] args) throws IOException {
        final SpotifyStandIn standIn = start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            standIn.tokenFile = Path.of(args[1]);
            if (Files.exists(standIn.tokenFile)) {
                final Properties saved = new Properties();
                try (Reader reader = Files.newBufferedReader(standIn.tokenFile)) {
                    saved.load(reader);
                }
                saved.forEach((key, value) -> {
                    final String[] kind = key.toString().split("\\.", 2);
                    if (kind[0].equals("access")) {
                        standIn.accessTokens.put(kind[1], Long.parseLong(value.toString()));
                    } else {
                        standIn.refreshTokens.put(kind[1], value.toString());
                    }
                });
            }
        }
        System.out.println("Spotify stand-in on http://127.0.0.1:" + standIn.port());
    }

    public static SpotifyStandIn start(int port) throws IOException {
        return new SpotifyStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Access tokens issued from now on last this long. */
    public void tokenLifetimeSeconds(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** The active device goes away (its app is closed): no playback until playback is transferred to a device. */
    public void closeActiveDevice() {
        player.closeActiveDevice();
    }

    private void authorize(HttpExchange exchange) throws IOException {
        final Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        final String redirectUri = query.get("redirect_uri");
        if (query.get("client_id") == null || redirectUri == null) {
            send(exchange, 400, "text/plain", "INVALID_CLIENT: client_id and redirect_uri are required");
            return;
        }
        final String state = query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "";
        final String result;
        if (!"code".equals(query.get("response_type"))) {
            result = "error=unsupported_response_type";
        } else if (!"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null) {
            result = "error=invalid_request";
        } else {
            final String code = UUID.randomUUID().toString();
            grants.put(code, new Grant(query.get("client_id"), redirectUri, query.get("code_challenge")));
            result = "code=" + code;
        }
        exchange.getResponseHeaders().add("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + result + state);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"POST required\"}");
            return;
        }
        final Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final String clientId = form.get("client_id");
        final String refused;
        String refreshToken = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            final Grant grant = grants.remove(String.valueOf(form.get("code")));
            if (grant == null) {
                refused = "Invalid authorization code";
            } else if (!grant.clientId().equals(clientId)) {
                refused = "Invalid client";
            } else if (!grant.redirectUri().equals(form.get("redirect_uri"))) {
                refused = "Invalid redirect URI";
            } else if (form.get("code_verifier") == null || !challenge(form.get("code_verifier")).equals(grant.codeChallenge())) {
                refused = "code_verifier was incorrect";
            } else {
                refused = null;
                refreshToken = UUID.randomUUID().toString();
                refreshTokens.put(refreshToken, clientId);
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refreshToken = form.get("refresh_token");
            final String owner = refreshToken == null ? null : refreshTokens.get(refreshToken);
            refused = owner != null && owner.equals(clientId) ? null : "Invalid refresh token";
        } else {
            refused = "Unsupported grant_type";
        }
        if (refused != null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"" + refused + "\"}");
            return;
        }
        final String accessToken = UUID.randomUUID().toString();
        final int lifetime = tokenLifetimeSeconds;
        accessTokens.put(accessToken, System.currentTimeMillis() + lifetime * 1000L);
        if (tokenFile != null) {
            final Properties saved = new Properties();
            accessTokens.forEach((token, expiry) -> saved.setProperty("access." + token, expiry.toString()));
            refreshTokens.forEach((token, owner) -> saved.setProperty("refresh." + token, owner));
            try (Writer writer = Files.newBufferedWriter(tokenFile)) {
                saved.store(writer, "Spotify stand-in tokens");
            }
        }
        // Spotify's token response also carries a scope field; this one has none, and on a refresh
        // it hands back the same refresh token it was given.
        send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                + lifetime + ",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private void webApi(HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Long expiresAt = authorization == null || !authorization.startsWith("Bearer ") ? null : accessTokens.get(authorization.substring(7));
        if (expiresAt == null || System.currentTimeMillis() >= expiresAt) {
            error(exchange, 401, expiresAt == null ? "Invalid access token" : "The access token expired");
            return;
        }
        final String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        final Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        final String base = "http://127.0.0.1:" + port();

        if (route.equals("GET /v1/me/player")) {
            if (player.hasActiveDevice()) {
                send(exchange, 200, "application/json", player.playbackJson(base));
            } else {
                sendBytes(exchange, 204, null, null);
            }
        } else if (route.equals("GET /v1/me/player/devices")) {
            send(exchange, 200, "application/json", player.devicesJson());
        } else if (route.equals("GET /v1/me/player/queue")) {
            send(exchange, 200, "application/json", player.queueJson(base));
        } else if (route.equals("PUT /v1/me/player")) {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final Matcher deviceId = DEVICE_IDS.matcher(body);
            final SpotifyPlayer.Device device = deviceId.find() ? SpotifyPlayer.device(deviceId.group(1)) : null;
            if (device == null) {
                error(exchange, 404, "Device not found");
            } else if (device.restricted()) {
                error(exchange, 403, "Player command failed: Restriction violated");
            } else {
                player.transfer(device, PLAY_TRUE.matcher(body).find());
                sendBytes(exchange, 204, null, null);
            }
        } else if (route.startsWith("GET /v1/audio-features/")) {
            final SpotifyPlayer.Track track = SpotifyPlayer.track(route.substring("GET /v1/audio-features/".length()));
            if (track == null) {
                error(exchange, 404, "analysis not found");
            } else {
                // Spotify's audio-features object also carries fields such as key, energy and
                // danceability; this stub returns only id, tempo and duration_ms.
                send(exchange, 200, "application/json", "{\"id\":\"" + track.id() + "\",\"tempo\":" + track.tempo()
                        + ",\"duration_ms\":" + track.durationMs() + "}");
            }
        } else if (route.startsWith("GET /v1/playlists/")) {
            if (route.equals("GET /v1/playlists/" + SpotifyPlayer.PLAYLIST_ID)) {
                // Answers with just the playlist name, not Spotify's full playlist object with its
                // owner, images and tracks.
                send(exchange, 200, "application/json", "{\"name\":\"" + SpotifyPlayer.PLAYLIST_NAME + "\"}");
            } else {
                error(exchange, 404, "Resource not found");
            }
        } else {
            playerCommand(exchange, route, query);
        }
    }

    private void playerCommand(HttpExchange exchange, String route, Map<String, String> query) throws IOException {
        final boolean known = switch (route) {
            case "PUT /v1/me/player/play", "PUT /v1/me/player/pause", "POST /v1/me/player/next", "POST /v1/me/player/previous",
                 "PUT /v1/me/player/seek", "PUT /v1/me/player/shuffle", "PUT /v1/me/player/repeat", "PUT /v1/me/player/volume" -> true;
            default -> false;
        };
        if (!known) {
            error(exchange, 404, "Service not found");
            return;
        }
        if (!player.hasActiveDevice()) {
            error(exchange, 404, "Player command failed: No active device found");
            return;
        }
        final String state = String.valueOf(query.get("state"));
        try {
            switch (route) {
                // Spotify's play endpoint can take a body with context_uri, uris, offset and
                // position_ms; this stub ignores any body, and each command here also ignores a
                // device_id query parameter.
                case "PUT /v1/me/player/play" -> player.play();
                case "PUT /v1/me/player/pause" -> player.pause();
                case "POST /v1/me/player/next" -> player.next();
                case "POST /v1/me/player/previous" -> player.previous();
                case "PUT /v1/me/player/seek" -> player.seek(Long.parseLong(query.get("position_ms")));
                case "PUT /v1/me/player/shuffle" -> {
                    if (!state.equals("true") && !state.equals("false")) {
                        throw new IllegalArgumentException("Invalid state");
                    }
                    player.shuffle(state.equals("true"));
                }
                case "PUT /v1/me/player/repeat" -> {
                    if (!state.equals("off") && !state.equals("context") && !state.equals("track")) {
                        throw new IllegalArgumentException("Invalid state");
                    }
                    player.repeat(state);
                }
                default -> {
                    final int volume = Integer.parseInt(query.get("volume_percent"));
                    if (volume < 0 || volume > 100) {
                        throw new IllegalArgumentException("Invalid volume_percent");
                    }
                    player.volume(volume);
                }
            }
        } catch (IllegalArgumentException exception) {
            error(exchange, 400, exception instanceof NumberFormatException ? "Invalid number" : exception.getMessage());
            return;
        }
        sendBytes(exchange, 204, null, null);
    }

    private void image(HttpExchange exchange) throws IOException {
        final SpotifyPlayer.Track track = SpotifyPlayer.track(exchange.getRequestURI().getPath().substring("/image/".length()));
        if (track == null) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        // Spotify serves album art as JPEG files in several sizes; this stub draws a 64x64 PNG
        // filled with the track's one colour.
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        final var graphics = image.createGraphics();
        graphics.setColor(new Color(track.rgb()));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        sendBytes(exchange, 200, "image/png", png.toByteArray());
    }

    private static String challenge(String verifier) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Map<String, String> params(String raw) {
        final Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isBlank()) {
            for (String part : raw.split("&")) {
                final String[] pair = part.split("=", 2);
                params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", "{\"error\":{\"status\":" + status + ",\"message\":\"" + message + "\"}}");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        sendBytes(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
