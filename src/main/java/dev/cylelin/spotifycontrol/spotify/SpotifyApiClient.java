/*
 * Wraps the Spotify Web API player endpoints in static methods that return CompletableFutures.
 * Public calls that reach the network first wait for
 * SpotifyAuthManager.refreshAccessTokenIfNeeded. sendAuthorized then reads the current token from
 * SpotifyConfigManager and sends the request on one shared HttpClient, and small null-tolerant
 * helpers check the status and parse the Gson body. A playback read goes through parsePlayback,
 * then latency compensation, then resolveContextName, which caches playlist names in two static
 * concurrent collections shared by all calls. Failures show up as a CompletionException wrapping
 * an IOException, or as an already-failed future when no token is stored.
 */
package dev.cylelin.spotifycontrol.spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.QueueTrack;
import dev.cylelin.spotifycontrol.spotify.model.SpotifyDevice;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class SpotifyApiClient {
    /**
     * The system property musimenu.spotify.apiUrl can replace the base URL, and every endpoint URI
     * in this class is built from it.
     */
    private static final String API_BASE = System.getProperty("musimenu.spotify.apiUrl", "https://api.spotify.com");
    private static final URI PLAYER_URI = URI.create(API_BASE + "/v1/me/player");
    /**
     * Maps a context URI to its playlist name. resolveContextName fills it and parsePlayback reads
     * it, so later polls get the name without another request. Nothing in this class removes
     * entries.
     */
    private static final Map<String, String> CONTEXT_NAMES = new ConcurrentHashMap<>();
    /**
     * Context URIs whose name lookup got a lasting failure; resolveContextName skips them so the
     * failing request is not repeated on every poll.
     */
    private static final Set<String> UNAVAILABLE_CONTEXTS = ConcurrentHashMap.newKeySet();
    /**
     * One client is shared by all requests. The 10 second limit covers connecting only;
     * sendAuthorized sets a 15 second timeout on each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private SpotifyApiClient() {
    }

    public static CompletableFuture<PlaybackState> fetchPlaybackState() {
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> {
                    // The start time is taken inside thenCompose, after the token refresh has
                    // finished, so refresh time does not inflate the measured round trip.
                    final long requestStartedAtNanos = System.nanoTime();
                    return sendAuthorized(RequestKind.GET, PLAYER_URI, null)
                            .thenApply(response -> {
                                // Converts nanoseconds to milliseconds and clamps at zero, so a
                                // negative value can never push progress backwards.
                                final long roundTripMs = Math.max(0L, (System.nanoTime() - requestStartedAtNanos) / 1_000_000L);
                                return compensateTransportLatency(parsePlayback(response), roundTripMs);
                            });
                })
                .thenCompose(SpotifyApiClient::resolveContextName);
    }

    public static CompletableFuture<Void> togglePlayback() {
        // Reads the current state and then sends a second request, so a change made elsewhere
        // between the two calls is not noticed.
        return fetchPlaybackState().thenCompose(state -> state.playing() ? pause() : play());
    }

    public static CompletableFuture<Void> play() {
        // The URI is passed as a string and turned into a URI inside sendPlayerAction; the same
        // pattern applies to every player action below.
        return sendPlayerAction(RequestKind.PUT, PLAYER_URI + "/play");
    }

    public static CompletableFuture<Void> pause() {
        return sendPlayerAction(RequestKind.PUT, PLAYER_URI + "/pause");
    }

    public static CompletableFuture<Void> nextTrack() {
        return sendPlayerAction(RequestKind.POST, PLAYER_URI + "/next");
    }

    public static CompletableFuture<Void> previousTrack() {
        return sendPlayerAction(RequestKind.POST, PLAYER_URI + "/previous");
    }

    public static CompletableFuture<Void> seekTo(long requestedPositionMs) {
        // Negative positions become 0; there is no upper bound, so positions past the track's end
        // are left for Spotify to handle.
        final long positionMs = Math.max(0L, requestedPositionMs);
        return sendPlayerAction(RequestKind.PUT, PLAYER_URI + "/seek?position_ms=" + positionMs);
    }

    public static CompletableFuture<Void> setShuffle(boolean enabled) {
        // The boolean becomes the literal text true or false in the query string.
        return sendPlayerAction(RequestKind.PUT, PLAYER_URI + "/shuffle?state=" + enabled);
    }

    public static CompletableFuture<Void> setRepeat(String mode) {
        // Any value except track or context becomes off. A null mode throws NullPointerException
        // from the String switch.
        final String safeMode = switch (mode) {
            case "track", "context" -> mode;
            default -> "off";
        };
        return sendPlayerAction(RequestKind.PUT, PLAYER_URI + "/repeat?state=" + safeMode);
    }

    public static CompletableFuture<List<SpotifyDevice>> fetchDevices() {
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> sendAuthorized(RequestKind.GET, URI.create(PLAYER_URI + "/devices"), null))
                .thenApply(response -> {
                    // The status is checked before the body is parsed, so an error response fails
                    // the future with its status code and body.
                    requireSuccess(response, "Device query");
                    final JsonArray devices = array(JsonParser.parseString(response.body()).getAsJsonObject(), "devices");
                    // A missing devices field, or one that is not an array, gives an empty list
                    // instead of an error.
                    if (devices == null) {
                        return List.of();
                    }

                    // Each element must be a JSON object; missing or null fields fall back to ""
                    // or false through the helpers.
                    return StreamSupport.stream(devices.spliterator(), false)
                            .map(JsonElement::getAsJsonObject)
                            .map(device -> new SpotifyDevice(
                                    string(device, "id"),
                                    string(device, "name"),
                                    string(device, "type"),
                                    bool(device, "is_active"),
                                    bool(device, "is_restricted"),
                                    bool(device, "supports_volume")
                            ))
                            .toList();
                });
    }

    public static CompletableFuture<Void> transferPlayback(String deviceId) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; for example a"b becomes a\"b. A null id is sent as an empty string.
        final String escaped = deviceId == null
                ? ""
                : deviceId.replace("\\", "\\\\").replace("\"", "\\\"");
        // The body names a single target device, and play:true asks Spotify to keep playing after
        // the transfer.
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> sendAuthorized(
                        RequestKind.PUT,
                        PLAYER_URI,
                        "{\"device_ids\":[\"" + escaped + "\"],\"play\":true}"
                ))
                .thenApply(response -> {
                    requireSuccess(response, "Device transfer");
                    // Void stages complete with null; only the status check can fail this stage.
                    return null;
                });
    }

    public static CompletableFuture<Double> fetchTrackTempo(String trackId) {
        // Fails at once, without refreshing the token or sending a request, when no id is given.
        if (trackId == null || trackId.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Track ID is missing"));
        }

        final URI uri = URI.create(API_BASE + "/v1/audio-features/" + trackId);
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> sendAuthorized(RequestKind.GET, uri, null))
                .thenApply(response -> {
                    requireSuccess(response, "Track tempo query");
                    final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A response without a tempo field gives 120.0 instead of failing.
                    return json.has("tempo") ? json.get("tempo").getAsDouble() : 120.0;
                });
    }

    public static CompletableFuture<String> fetchNextTrackLabel() {
        // Asks for one queued track; an empty queue gives an empty label.
        return fetchQueueLabels(1).thenApply(queue -> queue.isEmpty() ? "" : queue.getFirst());
    }

    public static CompletableFuture<List<String>> fetchQueueLabels(int requestedLimit) {
        return fetchQueueTracks(requestedLimit).thenApply(queue -> queue.stream().map(QueueTrack::label).toList());
    }

    public static CompletableFuture<List<QueueTrack>> fetchQueueTracks(int requestedLimit) {
        // Limits the request to 1 to 20 items, so 0 becomes 1 and 50 becomes 20.
        final int limit = Math.clamp(requestedLimit, 1, 20);
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> sendAuthorized(RequestKind.GET, URI.create(PLAYER_URI + "/queue"), null))
                .thenApply(response -> {
                    requireSuccess(response, "Queue query");
                    final JsonArray queue = array(JsonParser.parseString(response.body()).getAsJsonObject(), "queue");
                    if (queue == null || queue.isEmpty()) {
                        return List.of();
                    }

                    // The limit is applied before mapping, so queued items past the limit are
                    // never parsed.
                    return StreamSupport.stream(queue.spliterator(), false)
                            .limit(limit)
                            .map(JsonElement::getAsJsonObject)
                            .map(item -> {
                                final String artists = item.has("artists")
                                        ? joinArtists(item.getAsJsonArray("artists"))
                                        : "";
                                // Builds "name — artists" when artists are present, otherwise the
                                // bare name. For example, a track named Song by A and B becomes
                                // "Song — A, B".
                                final String label = artists.isBlank() ? string(item, "name") : string(item, "name") + " — " + artists;
                                return new QueueTrack(string(item, "id"), label, extractQueueArtworkUrl(item));
                            })
                            .toList();
                });
    }

    /**
     * Prefers the album's image list and falls back to an images array on the item itself. Returns
     * "" when there is no image, unlike extractAlbumArtUrl, which returns null.
     */
    private static String extractQueueArtworkUrl(JsonObject item) {
        final JsonObject album = object(item, "album");
        final JsonArray images = album != null ? array(album, "images") : array(item, "images");
        if (images == null || images.isEmpty()) {
            return "";
        }
        return string(images.get(0).getAsJsonObject(), "url");
    }

    public static CompletableFuture<Void> setVolume(int volumePercent) {
        // Keeps the value in 0 to 100, so 150 is sent as 100 and -5 as 0.
        final int clampedVolume = Math.clamp(volumePercent, 0, 100);
        return sendPlayerAction(RequestKind.PUT, PLAYER_URI + "/volume?volume_percent=" + clampedVolume);
    }

    public static CompletableFuture<Integer> fetchVolume() {
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> sendAuthorized(RequestKind.GET, PLAYER_URI, null))
                .thenApply(response -> {
                    // No content or an empty body falls back to the volume stored in the config.
                    // This check comes before the error check, so those responses never fail.
                    if (response.statusCode() == 204 || response.body().isBlank()) {
                        return SpotifyConfigManager.get().spotifyVolumePercent;
                    }
                    if (response.statusCode() >= 400) {
                        throw new CompletionException(new IOException("Spotify volume query failed (" + response.statusCode() + ")"));
                    }
                    final JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                    final JsonObject device = object(root, "device");
                    // A missing device or a null volume_percent also falls back to the configured
                    // value; a reported value is clamped to 0 to 100.
                    if (device != null && device.has("volume_percent") && !device.get("volume_percent").isJsonNull()) {
                        return Math.clamp(device.get("volume_percent").getAsInt(), 0, 100);
                    }
                    return SpotifyConfigManager.get().spotifyVolumePercent;
                });
    }

    private static CompletableFuture<Void> sendPlayerAction(RequestKind kind, String uri) {
        return SpotifyAuthManager.refreshAccessTokenIfNeeded()
                .thenCompose(ignored -> sendAuthorized(kind, URI.create(uri), null))
                .thenApply(response -> {
                    // 403 and 404 get a message telling the user what to do. Any other status of
                    // 400 or more fails with the status code and response body.
                    if (response.statusCode() == 403 || response.statusCode() == 404) {
                        throw new CompletionException(new IOException(
                                "Spotify rejected the command. Open Spotify on a device and start playback first."
                        ));
                    }
                    if (response.statusCode() >= 400) {
                        throw new CompletionException(new IOException("Spotify command failed (" + response.statusCode() + "): " + response.body()));
                    }
                    return null;
                });
    }

    private static CompletableFuture<HttpResponse<String>> sendAuthorized(RequestKind kind, URI uri, String body) {
        // The token is read when the request is sent, so a token saved by the refresh that ran
        // just before is the one used.
        final String token = SpotifyConfigManager.get().accessToken;
        if (token == null || token.isBlank()) {
            // Returns a failed future instead of throwing, so callers handle this case in the same
            // way as a failed request.
            return CompletableFuture.failedFuture(new IllegalStateException("Spotify is not connected"));
        }

        final HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(15));

        // Content-Type is set only when there is a body, which only transferPlayback sends.
        if (body != null) {
            builder.header("Content-Type", "application/json");
        }

        switch (kind) {
            case GET -> builder.GET();
            // PUT and POST without a body send an empty one.
            case PUT -> builder.PUT(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            case POST -> builder.POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        }

        // No status check happens here; each caller decides which status codes count as failures.
        return HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static PlaybackState parsePlayback(HttpResponse<String> response) {
        // Checked before the error test, so a 404 here means "nothing playing" and returns EMPTY
        // instead of failing.
        if (response.statusCode() == 204 || response.statusCode() == 404 || response.body().isBlank()) {
            return PlaybackState.EMPTY;
        }

        if (response.statusCode() >= 400) {
            throw new CompletionException(new IOException("Playback query failed (" + response.statusCode() + "): " + response.body()));
        }

        return parsePlayback(JsonParser.parseString(response.body()).getAsJsonObject());
    }

    /**
     * Package-private overload that works directly on parsed JSON. Missing fields become false, 0
     * or "", and updatedAtMs is stamped with the current time.
     */
    static PlaybackState parsePlayback(JsonObject root) {
        final boolean playing = bool(root, "is_playing");
        final long progressMs = number(root, "progress_ms");
        final JsonObject item = object(root, "item");
        if (item == null) {
            // Without an item the track is empty, but the playing flag and progress from the
            // response are kept.
            return new PlaybackState(TrackInfo.EMPTY, playing, progressMs, System.currentTimeMillis());
        }

        final String trackId = string(item, "id");
        final String name = string(item, "name");
        final JsonArray artistArray = array(item, "artists");
        final String artists = artistArray == null ? "" : joinArtists(artistArray);
        final long durationMs = number(item, "duration_ms");
        final String albumArtUrl = extractAlbumArtUrl(item);
        final JsonObject album = object(item, "album");
        final String albumName = album == null ? "" : string(album, "name");
        final JsonObject context = object(root, "context");
        final String contextType = context == null ? "" : string(context, "type");
        final String contextUri = context == null ? "" : string(context, "uri");
        // Reads the name only from the cache; it stays "" until resolveContextName has stored a
        // name for this URI.
        final String contextName = CONTEXT_NAMES.getOrDefault(contextUri, "");
        final JsonObject device = object(root, "device");

        final TrackInfo track = new TrackInfo(
                trackId,
                name,
                artists,
                albumArtUrl,
                albumName,
                contextType,
                contextUri,
                contextName,
                durationMs
        );
        return new PlaybackState(
                track,
                playing,
                progressMs,
                System.currentTimeMillis(),
                bool(root, "shuffle_state"),
                string(root, "repeat_state"),
                device == null ? "" : string(device, "id"),
                device == null ? "" : string(device, "name")
        );
    }

    static PlaybackState compensateTransportLatency(PlaybackState state, long roundTripMs) {
        // A null, paused or trackless state is returned as it is, because nothing is advancing.
        if (state == null || !state.playing() || !state.track().hasTrack()) {
            return state;
        }

        // Half the measured round trip approximates the one-way transport delay.
        final long leadMs = Math.clamp(roundTripMs / 2L, 0L, 250L);
        long correctedProgress = state.progressMs() + leadMs;
        // Caps progress at the duration when the duration is known. For example, 199,900 plus 250
        // on a 200,000 ms track gives 200,000. A duration of 0 means no cap.
        if (state.track().durationMs() > 0L) {
            correctedProgress = Math.min(correctedProgress, state.track().durationMs());
        }

        // The state is rebuilt with a fresh timestamp to match the corrected progress; playing is
        // true because that was checked above.
        return new PlaybackState(
                state.track(),
                true,
                correctedProgress,
                System.currentTimeMillis(),
                state.shuffle(),
                state.repeatMode(),
                state.deviceId(),
                state.deviceName()
        );
    }

    private static CompletableFuture<PlaybackState> resolveContextName(PlaybackState state) {
        final TrackInfo track = state.track();
        // Skips the lookup unless the context is a playlist with a URI, its name is not yet known
        // (cached names are already filled in by parsePlayback), and it has not been marked
        // unavailable.
        if (!"playlist".equals(track.contextType()) || track.contextUri().isBlank() || !track.contextName().isBlank() || UNAVAILABLE_CONTEXTS.contains(track.contextUri())) {
            return CompletableFuture.completedFuture(state);
        }
        // Takes the third colon-separated part as the playlist id; for example
        // spotify:playlist:abc gives abc. URIs with fewer than three parts are left alone.
        final String[] uriParts = track.contextUri().split(":");
        if (uriParts.length < 3) {
            return CompletableFuture.completedFuture(state);
        }

        // fields=name asks the API for the name only.
        final URI uri = URI.create(API_BASE + "/v1/playlists/" + uriParts[2] + "?fields=name");
        // There is no token refresh here because fetchPlaybackState has just done one. handle
        // turns every failure into returning the state unchanged, so a failed name lookup never
        // fails the playback fetch.
        return sendAuthorized(RequestKind.GET, uri, null)
                .handle((response, error) -> {
                    // When error is set, response is null; the short-circuit on error != null
                    // keeps the status and body checks from running in that case.
                    if (error != null || response.statusCode() >= 400 || response.body().isBlank()) {
                        // Only a lasting answer marks it; a timeout, rate limit or server error is tried again.
                        if (error == null && response.statusCode() != 429 && response.statusCode() < 500) {
                            UNAVAILABLE_CONTEXTS.add(track.contextUri());
                        }
                        return state;
                    }

                    final String contextName = string(JsonParser.parseString(response.body()).getAsJsonObject(), "name");
                    // A blank name is not cached or marked unavailable, so the next poll asks
                    // again.
                    if (contextName.isBlank()) {
                        return state;
                    }

                    // Caching the name lets the next parsePlayback fill it in directly, so later
                    // polls skip this request.
                    CONTEXT_NAMES.put(track.contextUri(), contextName);
                    final TrackInfo resolved = new TrackInfo(
                            track.id(),
                            track.name(),
                            track.artists(),
                            track.albumArtUrl(),
                            track.albumName(),
                            track.contextType(),
                            track.contextUri(),
                            contextName,
                            track.durationMs()
                    );
                    return new PlaybackState(
                            resolved,
                            state.playing(),
                            state.progressMs(),
                            state.updatedAtMs(),
                            state.shuffle(),
                            state.repeatMode(),
                            state.deviceId(),
                            state.deviceName()
                    );
                });
    }

    private static String joinArtists(JsonArray artists) {
        // Each element must be an object with a name field; the names are joined with ", " in
        // array order.
        return StreamSupport.stream(artists.spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .map(artist -> artist.get("name").getAsString())
                .collect(Collectors.joining(", "));
    }

    /**
     * Extracts the album cover from Spotify's image array.
     */
    private static String extractAlbumArtUrl(JsonObject item) {
        JsonObject album = object(item, "album");
        // Returns null when there is no album, no image, the first entry is not an object, or its
        // url is blank.
        if (album == null) return null;

        JsonArray images = array(album, "images");
        if (images != null && !images.isEmpty()) {
            JsonElement firstImage = images.get(0);
            if (firstImage != null && firstImage.isJsonObject()) {
                String url = string(firstImage.getAsJsonObject(), "url");
                return url.isBlank() ? null : url;
            }
        }
        return null;
    }

    /**
     * Returns null when the parent is null, the field is missing, or the value is not an object,
     * so callers can chain lookups without checking each level.
     */
    private static JsonObject object(JsonObject parent, String field) {
        if (parent == null || !parent.has(field)) return null;
        JsonElement value = parent.get(field);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Same contract as object, for arrays.
     */
    private static JsonArray array(JsonObject parent, String field) {
        if (parent == null || !parent.has(field)) return null;
        JsonElement value = parent.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Missing or JSON-null fields give "", so callers can call isBlank without checking for null.
     */
    private static String string(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull()
                ? object.get(field).getAsString()
                : "";
    }

    /**
     * Missing or JSON-null fields give 0.
     */
    private static long number(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull()
                ? object.get(field).getAsLong()
                : 0L;
    }

    /**
     * Missing or JSON-null fields give false.
     */
    private static boolean bool(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() && object.get(field).getAsBoolean();
    }

    /**
     * Wraps the IOException in a CompletionException so the thenApply stage fails with the
     * IOException as its cause.
     */
    private static void requireSuccess(HttpResponse<String> response, String operation) {
        if (response.statusCode() >= 400) {
            throw new CompletionException(new IOException(operation + " failed (" + response.statusCode() + "): " + response.body()));
        }
    }

    /**
     * Chooses the HTTP method in sendAuthorized's switch.
     */
    private enum RequestKind {
        GET,
        PUT,
        POST
    }
}
