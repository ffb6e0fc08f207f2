/*
 * Loads time-synchronized lyrics for the playing track, caches them on disk and gives the renderer
 * the current line, its neighbours and karaoke progress for a playback position. request() does
 * the loading on a virtual thread. It tries a bundled TTML resource first, then the on-disk cache,
 * then a chain of web providers: the native TTML endpoint, Musixmatch (RichSync, then an LRC
 * subtitle), LRCLIB (exact get, then search) and NetEase. Each successful result becomes a
 * TtmlLyrics.Document, which is written to the cache directory with a ".source" sidecar. The
 * document is published into the volatile lyrics snapshot only if its track is still the requested
 * one, and view, upcoming and wordPulse read that snapshot on each call. When every provider
 * fails, a backoff retry is recorded, and a later request() call for the same track honours it.
 */
package dev.cylelin.spotifycontrol.client.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.lyrics.BundledLyrics;
import dev.cylelin.spotifycontrol.lyrics.LyricLineTransition;
import dev.cylelin.spotifycontrol.lyrics.LyricPulseTiming;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds only static state shared by the caller's thread, the loading virtual threads and HTTP
 * callback threads. Reference fields are volatile and are replaced whole, never mutated, and
 * compound updates go through the class lock.
 */
@Environment(EnvType.CLIENT)
public final class LyricsCache {
    /**
     * The system property overrides only the base host, and the path is appended to it as is.
     * API_URI and SEARCH_API_URI share the same property, so they always point at the same server.
     */
    private static final URI API_URI = URI.create(System.getProperty("musimenu.lyrics.lrclibUrl", "https://lrclib.net") + "/api/get");
    private static final URI SEARCH_API_URI = URI.create(System.getProperty("musimenu.lyrics.lrclibUrl", "https://lrclib.net") + "/api/search");
    private static final URI NATIVE_TTML_URI =
            URI.create(System.getProperty("musimenu.lyrics.ttmlUrl", "https://lyrics-api.boidu.dev") + "/getLyrics");
    /**
     * The base ends in a slash, so musixmatchGet appends the action name, such as "track.search",
     * directly after it.
     */
    private static final URI MUSIXMATCH_URI =
            URI.create(System.getProperty("musimenu.lyrics.musixmatchUrl", "https://apic-desktop.musixmatch.com") + "/ws/1.1/");
    private static final URI NETEASE_SEARCH_URI =
            URI.create(System.getProperty("musimenu.lyrics.neteaseUrl", "https://music.163.com") + "/api/search/pc");
    private static final URI NETEASE_LYRICS_URI =
            URI.create(System.getProperty("musimenu.lyrics.neteaseUrl", "https://music.163.com") + "/api/song/lyric");
    /**
     * Matches one LRC line: group 1 is 1 to 3 minute digits, group 2 is two second digits, group 3
     * is an optional 1 to 3 digit fraction and group 4 is the text. "[01:23.45] Hi" gives 01, 23,
     * 45 and "Hi", while a tag such as "[ar:Name]" fails because it has no digits.
     */
    private static final Pattern TIMED_LINE =
            Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:\\.(\\d{1,3}))?]\\s*(.*)");
    /**
     * Counts span elements that carry a begin attribute, meaning individually timed words or
     * syllables. fetchNativeTtml compares this count with TTML_PARAGRAPH to decide whether a
     * document is word-timed.
     */
    private static final Pattern TIMED_TTML_SPAN =
            Pattern.compile("<span\\b[^>]*\\bbegin\\s*=", Pattern.CASE_INSENSITIVE);
    private static final Pattern TTML_PARAGRAPH =
            Pattern.compile("<p\\b[^>]*\\bbegin\\s*=", Pattern.CASE_INSENSITIVE);
    /**
     * One client is shared by every provider. It sets only the connect timeout, and each request
     * adds its own overall timeout of 10, 12 or 20 seconds.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Read once at class load from the mod's metadata, falling back to "unknown" when no container
     * is found. It goes into the User-Agent and into the LRCLIB client header.
     */
    private static final String MOD_VERSION =
            FabricLoader.getInstance()
                    .getModContainer("musimenu")
                    .map(container -> container.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
    private static final String USER_AGENT =
            "MusiMenu/" + MOD_VERSION + " (Minecraft Fabric mod)";
    /**
     * Each track gets "<safe id>.ttml" plus a "<safe id>.source" sidecar in this directory, which
     * is created on the first write.
     */
    private static final Path TTML_CACHE_DIRECTORY =
            FabricLoader.getInstance().getConfigDir().resolve("musimenu").resolve("lyrics-v3");

    /**
     * The track whose lyrics may be published. store() drops any result for a different id, so
     * late answers for a skipped track are discarded.
     */
    private static volatile String requestedTrackId = "";
    /**
     * Non-empty while a load for that id is running, so repeated request() calls do not start
     * parallel loads. It is cleared through finishRequest or clear.
     */
    private static volatile String inFlightTrackId = "";
    /**
     * An immutable snapshot that readers copy into a local variable before use, so the track id,
     * the lines and the TTML document they see always belong together.
     */
    private static volatile LyricsData lyrics = LyricsData.EMPTY;
    private static volatile String status = "No lyrics requested";
    private static volatile SourceInfo sourceInfo = SourceInfo.NONE;
    /**
     * Backoff state for the one track that last failed. request() allows a reload of the same
     * track only after retryAfterMs has passed, and any success clears it through resetRetry.
     */
    private static volatile String retryTrackId = "";
    private static volatile long retryAfterMs;
    private static volatile int retryAttempts;
    /**
     * A cached Musixmatch user token that stays valid until musixmatchTokenExpiresAtMs. It is
     * refreshed only under MUSIXMATCH_TOKEN_LOCK.
     */
    private static volatile String musixmatchToken = "";
    private static volatile long musixmatchTokenExpiresAtMs;
    private static final Object MUSIXMATCH_TOKEN_LOCK = new Object();

    /**
     * Pulse bookkeeping, touched only inside the synchronized wordPulse and clear, so these fields
     * need no volatile.
     */
    private static String pulsedTrackId = "";
    private static long pulsedLineStartMs = -1L;
    private static int pulsedWordIndex = -1;
    private static long wordPulseStartedAtMs;

    private LyricsCache() {
    }

    /**
     * Can be called repeatedly with the same track. It returns at once while that track is
     * loading, and again after it is loaded unless a retry is due. For example, after a failure
     * sets retryAfterMs to now + 5000, calls return at the second check for five seconds, and the
     * next one reloads.
     */
    public static synchronized void request(TrackInfo track) {
        if (!track.hasTrack()) {
            clear();
            return;
        }

        // Used only for the retry-window comparison below.
        long now = System.currentTimeMillis();
        if (track.id().equals(inFlightTrackId)) {
            return;
        }

        if (track.id().equals(requestedTrackId)
                && (!track.id().equals(retryTrackId) || now < retryAfterMs)) {
            return;
        }

        // A retry of the same track keeps the lyrics and source already shown instead of blanking
        // them while loading.
        boolean changedTrack = !track.id().equals(requestedTrackId);
        requestedTrackId = track.id();
        inFlightTrackId = track.id();
        if (changedTrack) {
            lyrics = LyricsData.EMPTY;
            sourceInfo = SourceInfo.LOADING;
        }
        status = "Loading enhanced lyrics";

        // The loader runs off the class lock. The synchronized method returns immediately, and the
        // thread body takes the lock again only in the synchronized helpers it calls.
        Thread.startVirtualThread(
                () -> {
                    try {
                        // A bundled document wins over both the cache and the network, and it is
                        // written back into the cache on every load.
                        var bundled = readBundledTtml(track);
                        if (!bundled.lines().isEmpty()) {
                            var bundledSource =
                                    new SourceInfo(
                                            "MusiMenu bundled TTML", "verified word timing");
                            writeTtml(track.id(), bundled, bundledSource);
                            status = "Loaded verified bundled lyrics";
                            resetRetry();
                            store(track.id(), bundled, bundledSource);
                            finishRequest(track.id());
                            return;
                        }
                        // A cached document skips the network entirely. Its label comes from the
                        // ".source" sidecar, or "timing unknown" when the sidecar is missing.
                        var cached = readTtml(track.id());
                        if (!cached.lines().isEmpty()) {
                            var cachedSource = readSourceInfo(track.id());
                            status = "Cached " + cachedSource.description();
                            resetRetry();
                            store(track.id(), cached, cachedSource);
                            finishRequest(track.id());
                            return;
                        }
                        status = "Downloading lyrics";
                        // fetch handles its own errors, so whenComplete runs after the whole
                        // provider chain settles, and only then is the in-flight marker cleared.
                        fetch(track).whenComplete((ignored, error) -> finishRequest(track.id()));
                    } catch (Throwable error) {
                        scheduleRetry(track.id());
                        status = "Lyrics services unavailable - retrying";
                        SpotifyControlMod.LOGGER.warn(
                                "Unable to begin synchronized lyrics request", error);
                        finishRequest(track.id());
                    }
                });
    }

    /**
     * Clears the marker only when it still names this track. A new track may already have replaced
     * it, and that track's load must stay marked.
     */
    private static synchronized void finishRequest(String trackId) {
        if (trackId.equals(inFlightTrackId)) {
            inFlightTrackId = "";
        }
    }

    public static String status() {
        return status;
    }

    /**
     * Reduces the source's timing label to a short word through SourceInfo.displayTiming.
     */
    public static String sourceStatus() {
        return sourceInfo.displayTiming();
    }

    /**
     * Returns the texts of up to count lines that start strictly after progressMs, so the current
     * line is excluded. With lines at 0, 5000 and 9000 ms, progress 5000 and count 2, first ends
     * at 2 and only the 9000 ms line is returned.
     */
    public static List<String> upcoming(String trackId, long progressMs, int count) {
        LyricsData current = lyrics;
        if (!current.trackId().equals(trackId) || count <= 0) {
            return List.of();
        }

        // This scan, like the one in view, relies on the lines being in ascending start order.
        int first = 0;
        while (first < current.lines().size()
                && current.lines().get(first).timeMs() <= progressMs) {
            first++;
        }

        return current.lines().subList(first, Math.min(current.lines().size(), first + count)).stream()
                .map(LyricLine::text)
                .toList();
    }

    /**
     * The active line is the last one whose start is at or before progressMs. Before the first
     * start, the view carries the first line as next, with blank current text, so available() is
     * false.
     */
    public static LyricView view(String trackId, long progressMs) {
        LyricsData currentLyrics = lyrics;
        if (!currentLyrics.trackId().equals(trackId) || currentLyrics.lines().isEmpty()) {
            return LyricView.EMPTY;
        }

        List<LyricLine> lines = currentLyrics.lines();
        int activeIndex = -1;
        for (int index = 0; index < lines.size() && lines.get(index).timeMs() <= progressMs; index++) {
            activeIndex = index;
        }

        if (activeIndex < 0) {
            return new LyricView("", "", lines.get(0).text(), 0.0f, 0.0f, 0.0f, -1, 1.0f);
        }

        LyricLine active = lines.get(activeIndex);
        // Without a following line, the last line is given a nominal four-second span.
        long rawEndMs = activeIndex + 1 < lines.size() ? lines.get(activeIndex + 1).timeMs()
                : active.timeMs() + 4_000L;
        // store builds lines from the document's lines in order, so the TTML line at the same
        // index describes the active line. Its end is raised to at least start + 1 ms, which keeps
        // the division below positive.
        long endMs = activeIndex < currentLyrics.ttml().lines().size()
                ? Math.max(active.timeMs() + 1L, currentLyrics.ttml().lines().get(activeIndex).endMs())
                : LyricPulseTiming.effectiveLineEndMs(active.text(), active.timeMs(), rawEndMs);
        // Progress is the fraction of the line's span already played. A line from 10000 to 14000
        // ms at progress 11000 gives (11000 - 10000) / 4000 = 0.25, clamped into 0 to 1.
        float lineProgress = endMs <= active.timeMs() ? 1.0f
                : Math.clamp((float) (progressMs - active.timeMs()) / (endMs - active.timeMs()), 0.0f, 1.0f);
        // Karaoke fill, the word hop and the word index come from the TTML line's own timing when
        // it exists. Otherwise, lineProgress and the LyricPulseTiming estimate stand in.
        float karaokeProgress = activeIndex < currentLyrics.ttml().lines().size()
                ? currentLyrics.ttml().lines().get(activeIndex).characterProgress(progressMs)
                : lineProgress;
        float hopProgress = activeIndex < currentLyrics.ttml().lines().size()
                ? currentLyrics.ttml().lines().get(activeIndex).wordHopProgress(progressMs)
                : 0.0f;
        int activeWordIndex = activeIndex < currentLyrics.ttml().lines().size()
                ? currentLyrics.ttml().lines().get(activeIndex).activeWordIndex(progressMs)
                : LyricPulseTiming.wordIndex(active.text(), active.timeMs(), endMs, progressMs);
        // A fade applies only to a TTML-timed line that has a successor. It depends on the gap
        // between the line's timed end and the next line's start, so the last line stays fully
        // opaque.
        float currentOpacity = 1.0f;
        if (activeIndex < currentLyrics.ttml().lines().size()
                && activeIndex + 1 < lines.size()) {
            long timedLineEnd = currentLyrics.ttml().lines().get(activeIndex).endMs();
            long nextLineStart = lines.get(activeIndex + 1).timeMs();
            currentOpacity = LyricLineTransition.opacity(
                    timedLineEnd, nextLineStart, progressMs);
        }

        // Previous and next are empty strings at the first and last line.
        return new LyricView(
                activeIndex > 0 ? lines.get(activeIndex - 1).text() : "",
                active.text(),
                activeIndex + 1 < lines.size() ? lines.get(activeIndex + 1).text() : "",
                lineProgress,
                karaokeProgress,
                hopProgress,
                activeWordIndex,
                currentOpacity);
    }

    /** Returns a short decaying pulse that fires when the active lyrics word changes. */
    public static synchronized float wordPulse(String trackId, long progressMs) {
        // Unlike view, the word index here always comes from the LyricPulseTiming estimate over
        // the line's span, even when the document has its own word timing.
        LyricsData currentLyrics = lyrics;
        if (!currentLyrics.trackId().equals(trackId) || currentLyrics.lines().isEmpty()) {
            return 0.0f;
        }

        List<LyricLine> lines = currentLyrics.lines();
        int activeIndex = -1;
        for (int index = 0; index < lines.size() && lines.get(index).timeMs() <= progressMs; index++) {
            activeIndex = index;
        }
        if (activeIndex < 0) {
            return 0.0f;
        }

        LyricLine active = lines.get(activeIndex);
        long rawEndMs = activeIndex + 1 < lines.size() ? lines.get(activeIndex + 1).timeMs()
                : active.timeMs() + 4_000L;
        long endMs = LyricPulseTiming.effectiveLineEndMs(
                active.text(), active.timeMs(), rawEndMs);
        int wordIndex = LyricPulseTiming.wordIndex(
                active.text(), active.timeMs(), endMs, progressMs);
        if (wordIndex < 0) {
            return 0.0f;
        }

        // Entering a new line or track resets the index to -1, so that line's first word can fire
        // a pulse.
        if (!trackId.equals(pulsedTrackId) || active.timeMs() != pulsedLineStartMs) {
            pulsedTrackId = trackId;
            pulsedLineStartMs = active.timeMs();
            pulsedWordIndex = -1;
        }

        // Only forward movement restarts the pulse. Seeking back within the same line does not
        // fire again until a higher word index is reached.
        if (wordIndex > pulsedWordIndex) {
            pulsedWordIndex = wordIndex;
            wordPulseStartedAtMs = System.currentTimeMillis();
        }

        // The pulse is measured on the wall clock, not on playback progress. A negative age,
        // caused by the clock moving backwards, returns 0.
        long ageMs = System.currentTimeMillis() - wordPulseStartedAtMs;
        if (ageMs < 0L || ageMs >= 170L) {
            return 0.0f;
        }

        // The pulse falls off quadratically over 170 ms. At 85 ms, decay is 0.5, so the pulse is
        // 0.25.
        float decay = 1.0f - (ageMs / 170.0f);
        return decay * decay;
    }

    /**
     * Tries providers in order and stops at the first that stores lyrics. Native TTML errors
     * become an empty result so the chain continues. fetchMusixmatch completes false instead of
     * failing, and any LRCLIB failure is handed to NetEase. Whatever still fails reaches the final
     * exceptionally block.
     */
    private static CompletableFuture<Void> fetch(TrackInfo track) {
        return fetchNativeTtml(track)
                .exceptionally(error -> NativeLyrics.EMPTY)
                .thenCompose(
                        nativeLyrics -> {
                            if (!nativeLyrics.document().lines().isEmpty()) {
                                // These labels drive displayTiming. "line-timed · estimated words"
                                // contains "line", so it shows as "Lines" even though it also
                                // contains "word".
                                SourceInfo source = nativeLyrics.wordTimed()
                                        ? new SourceInfo(
                                        "Better Lyrics TTML", "word/syllable-timed")
                                        : new SourceInfo(
                                        "Better Lyrics TTML", "line-timed · estimated words");
                                saveSynchronized(
                                        track.id(),
                                        nativeLyrics.document(),
                                        "Better Lyrics TTML loaded",
                                        source);
                                return CompletableFuture.completedFuture(null);
                            }

                            status = "Trying Musixmatch synchronized lyrics";
                            return fetchMusixmatch(track)
                                    .thenCompose(
                                            found -> {
                                                if (found) {
                                                    return CompletableFuture.completedFuture(null);
                                                }

                                                status = "Trying LRCLIB synchronized lyrics";
                                                return fetchLrclib(track)
                                                        .exceptionallyCompose(
                                                                error ->
                                                                        fetchNetEase(track));
                                            });
                        })
                .exceptionally(
                        error -> {
                            // Reached only when every provider failed. It schedules a backoff
                            // retry, logs the attempt number with the remaining wait (at least 1
                            // second), and publishes an empty document for this track.
                            scheduleRetry(track.id());
                            status = "Lyrics services unavailable - retrying";
                            SpotifyControlMod.LOGGER.warn(
                                    "Unable to load synchronized lyrics; retry {} scheduled in {} seconds",
                                    retryAttempts,
                                    Math.max(
                                            1L,
                                            (retryAfterMs - System.currentTimeMillis()) / 1_000L),
                                    error);
                            // An empty document keyed to this track makes view return EMPTY and
                            // upcoming return nothing, which replaces any stale lines.
                            store(track.id(), TtmlLyrics.Document.EMPTY, SourceInfo.NONE);
                            return null;
                        });
    }

    /**
     * Runs the blocking Musixmatch calls on a virtual thread. Any error is logged at debug level
     * and mapped to false, so this future does not fail and the chain moves on to LRCLIB.
     */
    private static CompletableFuture<Boolean> fetchMusixmatch(TrackInfo track) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Thread.startVirtualThread(() -> {
            try {
                future.complete(fetchMusixmatchBlocking(track));
            } catch (Throwable error) {
                SpotifyControlMod.LOGGER.debug("Musixmatch synchronized lyrics unavailable", error);
                future.complete(false);
            }
        });
        return future;
    }

    /**
     * Takes a token, searches for "title artists" with up to 8 results, and accepts the best
     * candidate only if its score reaches 95. It then prefers word-timed RichSync and falls back
     * to the line-timed LRC subtitle.
     */
    private static boolean fetchMusixmatchBlocking(TrackInfo track) throws Exception {
        String token = musixmatchToken();
        JsonObject search = musixmatchGet(
                "track.search",
                "q", track.name() + " " + track.artists(),
                "page_size", "8",
                "page", "1",
                "usertoken", token);
        // messageBody returns null unless the envelope header reports status 200, so an error
        // envelope counts as "not found".
        JsonObject searchBody = messageBody(search);
        if (searchBody == null || !searchBody.has("track_list")) {
            return false;
        }

        JsonObject match = bestMusixmatchTrack(searchBody.getAsJsonArray("track_list"), track);
        if (match == null) {
            return false;
        }
        String trackId = jsonString(match, "track_id");
        if (trackId.isBlank()) {
            return false;
        }

        // RichSync is asked for first because it carries per-word offsets. An empty or unparseable
        // RichSync body falls through to the subtitle request.
        JsonObject rich =
                musixmatchGet("track.richsync.get", "track_id", trackId, "usertoken", token);
        JsonObject richBody = messageBody(rich);
        if (richBody != null
                && richBody.has("richsync")
                && richBody.get("richsync").isJsonObject()) {
            String richSync = jsonString(richBody.getAsJsonObject("richsync"), "richsync_body");
            TtmlLyrics.Document enhanced = parseMusixmatchRichSync(richSync, track.durationMs());
            if (!enhanced.lines().isEmpty()) {
                saveSynchronized(
                        track.id(),
                        enhanced,
                        "Musixmatch word-timed lyrics loaded",
                        new SourceInfo("Musixmatch RichSync", "word-timed"));
                return true;
            }
        }

        // The subtitle is plain LRC text and goes through the same parser and word estimation as
        // the LRCLIB and NetEase results.
        JsonObject subtitle = musixmatchGet(
                "track.subtitle.get",
                "track_id", trackId,
                "subtitle_format", "lrc",
                "usertoken", token);
        JsonObject subtitleBody = messageBody(subtitle);
        if (subtitleBody == null
                || !subtitleBody.has("subtitle")
                || !subtitleBody.get("subtitle").isJsonObject()) {
            return false;
        }
        String lrc = jsonString(subtitleBody.getAsJsonObject("subtitle"), "subtitle_body");
        return storeSyncedLyrics(
                track,
                lrc,
                "Musixmatch synchronized lyrics loaded",
                new SourceInfo("Musixmatch", "line-timed · estimated words"));
    }

    /**
     * A token is reused until nine minutes after it was fetched. A missing body or blank token
     * throws, and fetchMusixmatch turns that into false.
     */
    private static String musixmatchToken() throws Exception {
        // Its own lock: the network call must not hold the class lock that wordPulse and request wait on.
        synchronized (MUSIXMATCH_TOKEN_LOCK) {
            long now = System.currentTimeMillis();
            if (!musixmatchToken.isBlank() && now < musixmatchTokenExpiresAtMs) {
                return musixmatchToken;
            }

            JsonObject response = musixmatchGet("token.get", "user_language", "en");
            JsonObject body = messageBody(response);
            if (body == null) {
                throw new IllegalStateException("Musixmatch token unavailable");
            }
            String token = jsonString(body, "user_token");
            if (token.isBlank()) {
                throw new IllegalStateException("Musixmatch token missing");
            }
            musixmatchToken = token;
            // 9 * 60_000 = 540000 ms after the fetch time.
            musixmatchTokenExpiresAtMs = now + 9 * 60_000L;
            return token;
        }
    }

    /**
     * Parameters are alternating name and value pairs, each URL-encoded. The index + 1 bound drops
     * an unpaired trailing name. The current millisecond time is appended as the "t" parameter.
     */
    private static JsonObject musixmatchGet(String action, String... parameters) throws Exception {
        StringBuilder query =
                new StringBuilder("?app_id=APP_ID_PLACEHOLDER&t=").append(System.currentTimeMillis());
        for (int index = 0; index + 1 < parameters.length; index += 2) {
            query.append('&')
                    .append(encode(parameters[index]))
                    .append('=')
                    .append(encode(parameters[index + 1]));
        }
        HttpRequest request =
                HttpRequest.newBuilder(URI.create(MUSIXMATCH_URI + action + query))
                        .header("User-Agent", USER_AGENT)
                        .timeout(Duration.ofSeconds(12))
                        .GET()
                        .build();
        HttpResponse<String> response =
                HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Status 400 and above throws. Any other body must parse as a JSON object, or the parser
        // throws.
        if (response.statusCode() >= 400) {
            throw new IllegalStateException("Musixmatch request failed (" + response.statusCode() + ")");
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Unwraps the message.header and message.body envelope. A missing status_code reads as 0
     * through jsonLong, so it fails the 200 check like any other non-200 code.
     */
    private static JsonObject messageBody(JsonObject response) {
        if (response == null || !response.has("message") || !response.get("message").isJsonObject()) {
            return null;
        }
        JsonObject message = response.getAsJsonObject("message");
        if (!message.has("header")
                || !message.get("header").isJsonObject()
                || jsonLong(message.getAsJsonObject("header"), "status_code") != 200L
                || !message.has("body")
                || !message.get("body").isJsonObject()) {
            return null;
        }
        return message.getAsJsonObject("body");
    }

    /**
     * Looks up TTML by title and artists. Any non-200 status or a document with no lines gives
     * NativeLyrics.EMPTY. A parse exception fails this future instead, and fetch maps that to
     * EMPTY as well.
     */
    private static CompletableFuture<NativeLyrics> fetchNativeTtml(TrackInfo track) {
        String query = "?s=" + encode(track.name()) + "&a=" + encode(track.artists());
        HttpRequest request =
                HttpRequest.newBuilder(URI.create(NATIVE_TTML_URI + query))
                        .header("User-Agent", USER_AGENT)
                        .timeout(Duration.ofSeconds(10))
                        .GET()
                        .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(
                        response -> {
                            if (response.statusCode() != 200) {
                                return NativeLyrics.EMPTY;
                            }

                            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                            String ttml =
                                    root.has("ttml") && !root.get("ttml").isJsonNull()
                                            ? root.get("ttml").getAsString()
                                            : "";
                            TtmlLyrics.Document document = TtmlLyrics.parse(ttml);
                            if (document.lines().isEmpty()) {
                                return NativeLyrics.EMPTY;
                            }
                            // Word-timed when there are at least two timed spans per paragraph.
                            int timedSpanCount = countMatches(TIMED_TTML_SPAN, ttml);
                            // The floor of 1 keeps the threshold at least 2. With 10 paragraphs,
                            // 25 timed spans pass (25 >= 20) but 15 do not.
                            int paragraphCount = Math.max(1, countMatches(TTML_PARAGRAPH, ttml));
                            boolean wordTimed = timedSpanCount >= paragraphCount * 2;
                            if (!wordTimed) {
                                // A line-timed document is rebuilt from just its line starts and
                                // texts, so TtmlLyrics.generate supplies estimated word timing
                                // over the track duration.
                                document =
                                        TtmlLyrics.generate(
                                                document.lines().stream()
                                                        .map(
                                                                line ->
                                                                        new TtmlLyrics.SourceLine(
                                                                                line.startMs(), line.text()))
                                                        .toList(),
                                                track.durationMs());
                            }
                            return new NativeLyrics(document, wordTimed);
                        });
    }

    /**
     * An exact lookup that includes the duration rounded to whole seconds. For example, 215400 ms
     * becomes 215, and a negative value is sent as 0.
     */
    private static CompletableFuture<Void> fetchLrclib(TrackInfo track) {
        String query =
                "?track_name="
                        + encode(track.name())
                        + "&artist_name="
                        + encode(track.artists())
                        + "&album_name="
                        + encode(track.albumName())
                        + "&duration="
                        + Math.max(0L, Math.round(track.durationMs() / 1_000.0));
        HttpRequest request =
                HttpRequest.newBuilder(URI.create(API_URI + query))
                        .header("User-Agent", USER_AGENT)
                        .header("Lrclib-Client", "MusiMenu-" + MOD_VERSION)
                        .timeout(Duration.ofSeconds(20))
                        .GET()
                        .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenCompose(
                        response -> {
                            // Not-found and server errors fall back to a search. Other 4xx codes
                            // throw, and fetch's exceptionallyCompose sends that failure to
                            // NetEase.
                            if (response.statusCode() == 404 || response.statusCode() >= 500) {
                                status = "Searching synchronized lyrics";
                                return fetchLrclibSearch(track);
                            }
                            if (response.statusCode() >= 400) {
                                throw new IllegalStateException(
                                        "Lyrics request failed (" + response.statusCode() + ")");
                            }

                            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                            // A record with blank or untimed syncedLyrics stores nothing, so it is
                            // treated like a miss and also goes to search.
                            if (storeSyncedLyrics(
                                    track,
                                    syncedLyrics(root),
                                    "LRCLIB synchronized lyrics loaded",
                                    new SourceInfo("LRCLIB", "line-timed · estimated words"))) {
                                return CompletableFuture.completedFuture(null);
                            }
                            status = "Searching synchronized lyrics";
                            return fetchLrclibSearch(track);
                        });
    }

    /**
     * The search omits the duration and adds the album only when it is not blank. Its best match
     * still has to pass bestSearchResult's duration-aware score.
     */
    private static CompletableFuture<Void> fetchLrclibSearch(TrackInfo track) {
        String query =
                "?track_name="
                        + encode(track.name())
                        + "&artist_name="
                        + encode(track.artists())
                        + (track.albumName().isBlank()
                        ? ""
                        : "&album_name=" + encode(track.albumName()));
        HttpRequest request =
                HttpRequest.newBuilder(URI.create(SEARCH_API_URI + query))
                        .header("User-Agent", USER_AGENT)
                        .header("Lrclib-Client", "MusiMenu-" + MOD_VERSION)
                        .timeout(Duration.ofSeconds(20))
                        .GET()
                        .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenCompose(
                        response -> {
                            if (response.statusCode() >= 400) {
                                throw new IllegalStateException(
                                        "Lyrics search failed (" + response.statusCode() + ")");
                            }
                            // The search body must be a JSON array. Anything else throws and fails
                            // this future.
                            JsonArray results = JsonParser.parseString(response.body()).getAsJsonArray();
                            JsonObject best = bestSearchResult(results, track);
                            if (best == null) {
                                return fetchNetEase(track);
                            }
                            if (storeSyncedLyrics(
                                    track,
                                    syncedLyrics(best),
                                    "LRCLIB synchronized lyrics found by search",
                                    new SourceInfo("LRCLIB", "line-timed · estimated words"))) {
                                return CompletableFuture.completedFuture(null);
                            }
                            return fetchNetEase(track);
                        });
    }

    /**
     * Searches for the title plus only the primary artist and takes up to 10 songs. It then
     * fetches that song's lyrics by id. Each miss throws "No synchronized lyrics found", so fetch
     * records a failure and schedules a retry.
     */
    private static CompletableFuture<Void> fetchNetEase(TrackInfo track) {
        status = "Trying NetEase synchronized lyrics";
        String query =
                "?limit=10&type=1&offset=0&s="
                        + encode(track.name() + " " + primaryArtist(track.artists()));
        HttpRequest request =
                HttpRequest.newBuilder(URI.create(NETEASE_SEARCH_URI + query))
                        .header("User-Agent", "Mozilla/5.0 " + USER_AGENT)
                        .header("Referer", "https://music.163.com/")
                        .header("Cookie", "os=pc; appver=2.9.7")
                        .timeout(Duration.ofSeconds(12))
                        .GET()
                        .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenCompose(
                        response -> {
                            if (response.statusCode() >= 400) {
                                throw new IllegalStateException(
                                        "NetEase search failed (" + response.statusCode() + ")");
                            }
                            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                            if (!root.has("result")
                                    || !root.get("result").isJsonObject()
                                    || !root.getAsJsonObject("result").has("songs")) {
                                throw new IllegalStateException("No synchronized lyrics found");
                            }
                            JsonObject match =
                                    bestNetEaseTrack(
                                            root.getAsJsonObject("result").getAsJsonArray("songs"), track);
                            if (match == null) {
                                throw new IllegalStateException("No synchronized lyrics found");
                            }
                            // The song id is read through jsonLong, so it is a whole number with
                            // no fraction.
                            String lyricsQuery = "?id=" + jsonLong(match, "id") + "&lv=1";
                            HttpRequest lyricsRequest =
                                    HttpRequest.newBuilder(URI.create(NETEASE_LYRICS_URI + lyricsQuery))
                                            .header("User-Agent", "Mozilla/5.0 " + USER_AGENT)
                                            .header("Referer", "https://music.163.com/")
                                            .header("Cookie", "os=pc; appver=2.9.7")
                                            .timeout(Duration.ofSeconds(12))
                                            .GET()
                                            .build();
                            // Returning the second request's future lets thenCompose flatten it,
                            // so thenAccept receives the lyrics response rather than the search
                            // response.
                            return HTTP.sendAsync(lyricsRequest, HttpResponse.BodyHandlers.ofString());
                        })
                .thenAccept(
                        response -> {
                            // The LRC text sits in lrc.lyric. A missing object gives an empty
                            // string, which storeSyncedLyrics rejects.
                            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                            String lrc =
                                    root.has("lrc") && root.get("lrc").isJsonObject()
                                            ? jsonString(root.getAsJsonObject("lrc"), "lyric")
                                            : "";
                            if (!storeSyncedLyrics(
                                    track,
                                    lrc,
                                    "NetEase synchronized lyrics loaded",
                                    new SourceInfo("NetEase", "line-timed · estimated words"))) {
                                throw new IllegalStateException("No synchronized lyrics found");
                            }
                        });
    }

    /**
     * Scores each LRCLIB result that has synced lyrics. The title scores 100 if equal, or 45 if
     * either contains the other. The full artist string scores 50 or 25. Closeness in duration
     * adds 40 minus the difference, and a gap over 15 s subtracts 80. Exact title, contained
     * artist and 3 s off give 100 + 25 + 37 = 162. Exact title, another artist and 20 s off give
     * 100 + 0 + 20 - 80 = 40, which is rejected.
     */
    private static JsonObject bestSearchResult(JsonArray results, TrackInfo track) {
        JsonObject best = null;
        int bestScore = Integer.MIN_VALUE;
        String wantedTitle = normalized(track.name());
        String wantedArtists = normalized(track.artists());
        long wantedDurationSeconds = Math.round(track.durationMs() / 1_000.0);

        for (JsonElement element : results) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject();
            if (syncedLyrics(candidate).isBlank()) {
                continue;
            }
            String candidateTitle = normalized(jsonString(candidate, "trackName"));
            String candidateArtist = normalized(jsonString(candidate, "artistName"));
            long durationDifference =
                    Math.abs(jsonLong(candidate, "duration") - wantedDurationSeconds);
            int score = 0;
            if (candidateTitle.equals(wantedTitle)) {
                score += 100;
            } else if (candidateTitle.contains(wantedTitle) || wantedTitle.contains(candidateTitle)) {
                score += 45;
            }
            if (candidateArtist.equals(wantedArtists)) {
                score += 50;
            } else if (candidateArtist.contains(wantedArtists)
                    || wantedArtists.contains(candidateArtist)) {
                score += 25;
            }
            score += (int) Math.max(0L, 40L - durationDifference);
            if (durationDifference > 15L) {
                score -= 80;
            }
            // The strict comparison keeps the earliest candidate among equal scores.
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return bestScore >= 70 ? best : null;
    }

    /**
     * Search results wrap each track in a "track" object. track_length is already in seconds, and
     * the best candidate must reach 95.
     */
    private static JsonObject bestMusixmatchTrack(JsonArray results, TrackInfo track) {
        JsonObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (JsonElement element : results) {
            if (!element.isJsonObject()
                    || !element.getAsJsonObject().has("track")
                    || !element.getAsJsonObject().get("track").isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject().getAsJsonObject("track");
            int score =
                    matchScore(
                            jsonString(candidate, "track_name"),
                            jsonString(candidate, "artist_name"),
                            jsonLong(candidate, "track_length"),
                            track);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return bestScore >= 95 ? best : null;
    }

    /**
     * Only the first listed artist is compared, and NetEase durations in milliseconds are rounded
     * to seconds before scoring.
     */
    private static JsonObject bestNetEaseTrack(JsonArray results, TrackInfo track) {
        JsonObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (JsonElement element : results) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject();
            String artist = "";
            if (candidate.has("artists")
                    && candidate.get("artists").isJsonArray()
                    && !candidate.getAsJsonArray("artists").isEmpty()) {
                artist =
                        jsonString(candidate.getAsJsonArray("artists").get(0).getAsJsonObject(), "name");
            }
            int score =
                    matchScore(
                            jsonString(candidate, "name"),
                            artist,
                            Math.round(jsonLong(candidate, "duration") / 1_000.0),
                            track);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return bestScore >= 95 ? best : null;
    }

    /**
     * Shared by Musixmatch and NetEase. It compares against the primary artist only, with a
     * duration bonus of up to 35. An unknown duration (0 or less) earns no bonus and no penalty.
     * Contained title 45 + contained artist 25 + 10 s off (25) gives exactly 95, which just passes
     * the acceptance bar.
     */
    private static int matchScore(
            String title, String artist, long durationSeconds, TrackInfo track) {
        String wantedTitle = normalized(track.name());
        String wantedArtist = normalized(primaryArtist(track.artists()));
        String candidateTitle = normalized(title);
        String candidateArtist = normalized(artist);
        long wantedDuration = Math.round(track.durationMs() / 1_000.0);
        long durationDifference =
                durationSeconds <= 0L ? 0L : Math.abs(durationSeconds - wantedDuration);

        int score = candidateTitle.equals(wantedTitle) ? 100
                : (candidateTitle.contains(wantedTitle) || wantedTitle.contains(candidateTitle)) ? 45 : 0;
        score += candidateArtist.equals(wantedArtist) ? 50
                : (candidateArtist.contains(wantedArtist) || wantedArtist.contains(candidateArtist)) ? 25 : 0;
        score += durationSeconds <= 0L ? 0 : (int) Math.max(0L, 35L - durationDifference);
        if (durationDifference > 15L) {
            score -= 80;
        }
        return score;
    }

    /**
     * The RichSync body is a JSON array of lines. Each line has "ts" and an optional "te" in
     * seconds, and an "l" list of words holding text "c" and an offset "o" in seconds from the
     * line start. Any malformed value throws a runtime exception, which turns the whole body into
     * an empty document.
     */
    static TtmlLyrics.Document parseMusixmatchRichSync(String richSync, long trackDurationMs) {
        if (richSync == null || richSync.isBlank()) {
            return TtmlLyrics.Document.EMPTY;
        }
        try {
            JsonArray rawLines = JsonParser.parseString(richSync).getAsJsonArray();
            List<TtmlLyrics.EnhancedLine> lines = new ArrayList<>();
            for (JsonElement element : rawLines) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject rawLine = element.getAsJsonObject();
                long lineStart = Math.round(rawLine.get("ts").getAsDouble() * 1_000.0);
                long lineEnd = rawLine.has("te")
                        ? Math.round(rawLine.get("te").getAsDouble() * 1_000.0)
                        : lineStart + 4_000L;
                if (!rawLine.has("l") || !rawLine.get("l").isJsonArray()) {
                    continue;
                }
                JsonArray rawWords = rawLine.getAsJsonArray("l");
                List<TtmlLyrics.WordSpan> words = new ArrayList<>();
                for (int index = 0; index < rawWords.size(); index++) {
                    JsonObject rawWord = rawWords.get(index).getAsJsonObject();
                    String text = jsonString(rawWord, "c").trim();
                    if (text.isBlank()) {
                        continue;
                    }
                    // A word ends where the next entry begins, even when that entry is blank, and
                    // the last word ends at the line end. With ts 12.5 and offsets 0.0 and 0.42,
                    // the first word runs from 12500 to 12920 ms. Each span lasts at least 1 ms.
                    long wordStart = lineStart + Math.round(rawWord.get("o").getAsDouble() * 1_000.0);
                    long wordEnd = index + 1 < rawWords.size()
                            ? lineStart + Math.round(rawWords.get(index + 1).getAsJsonObject().get("o").getAsDouble() * 1_000.0)
                            : lineEnd;
                    words.add(new TtmlLyrics.WordSpan(text, wordStart, Math.max(wordStart + 1L, wordEnd)));
                }
                if (!words.isEmpty()) {
                    lines.add(new TtmlLyrics.EnhancedLine(lineStart, lineEnd, List.copyOf(words)));
                }
            }
            return TtmlLyrics.generateEnhanced(lines, trackDurationMs);
        } catch (RuntimeException ignored) {
            return TtmlLyrics.Document.EMPTY;
        }
    }

    /**
     * The disk write happens before the track check in store. A result that arrives after the user
     * skipped is still cached for next time but not shown.
     */
    private static void saveSynchronized(
            String trackId, TtmlLyrics.Document document, String successStatus, SourceInfo source) {
        writeTtml(trackId, document, source);
        status = successStatus;
        resetRetry();
        store(trackId, document, source);
    }

    /**
     * Returns false when the text has no timed, non-blank lines, which tells the caller to try the
     * next provider.
     */
    private static boolean storeSyncedLyrics(
            TrackInfo track, String synced, String successStatus, SourceInfo source) {
        List<LyricLine> parsed = parseSyncedLyrics(synced);
        if (parsed.isEmpty()) {
            return false;
        }
        TtmlLyrics.Document generated = TtmlLyrics.generate(
                parsed.stream()
                        .map(line -> new TtmlLyrics.SourceLine(line.timeMs(), line.text()))
                        .toList(),
                track.durationMs());
        saveSynchronized(track.id(), generated, successStatus, source);
        return true;
    }

    private static int countMatches(Pattern pattern, String value) {
        int count = 0;
        // A null input counts as zero matches.
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static String cleanTitle(String title) {
        if (title == null) {
            return "";
        }
        String cleaned = title
                .replaceAll("(?i)\\s*[\\[(](?:feat\\.?|ft\\.?|with)\\b.*?[\\])]", "")
                .replaceAll(
                        "(?i)\\s*[-–—]\\s*(?:remaster(?:ed)?|live|radio edit|edit|version)\\b.*$",
                        "")
                .trim();
        return cleaned.isBlank() ? title.trim() : cleaned;
    }

    /**
     * Keeps the text before the first comma, ampersand, "feat" or "ft". For example, "A, B & C"
     * gives "A", and a blank input gives an empty string.
     */
    private static String primaryArtist(String artists) {
        if (artists == null || artists.isBlank()) {
            return "";
        }

        return artists.split(",|&|\\bfeat\\.?\\b|\\bft\\.?\\b", 2)[0].trim();
    }

    private static String syncedLyrics(JsonObject object) {
        return jsonString(object, "syncedLyrics");
    }

    /**
     * A missing member or JSON null reads as an empty string.
     */
    private static String jsonString(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString()
                : "";
    }

    /**
     * Numbers are read as doubles and rounded, so 215.6 gives 216. A missing member, a JSON null
     * or a non-numeric value gives 0.
     */
    private static long jsonLong(JsonObject object, String name) {
        try {
            return object.has(name) && !object.get(name).isJsonNull()
                    ? Math.round(object.get(name).getAsDouble())
                    : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Lowercases, drops parenthesized and bracketed parts, and collapses every run of other
     * characters to one space. "Hello (Live) [Remix]!" becomes "hello". Letters outside a to z are
     * removed, so a fully non-Latin title becomes an empty string.
     */
    private static String normalized(String value) {
        return value == null
                ? ""
                : value.toLowerCase(Locale.ROOT)
                        .replaceAll("\\([^)]*\\)|\\[[^]]*]", " ")
                        .replaceAll("[^a-z0-9]+", " ")
                        .trim();
    }

    /**
     * The counter restarts when a different track fails. The delay is 5 s shifted left by at most
     * 3, giving 5, 10, 20 and then 40 s from the fourth attempt onwards.
     */
    private static synchronized void scheduleRetry(String trackId) {
        if (!trackId.equals(retryTrackId)) {
            retryTrackId = trackId;
            retryAttempts = 0;
        }

        retryAttempts++;
        long delayMs = Math.min(60_000L, 5_000L << Math.min(3, retryAttempts - 1));
        retryAfterMs = System.currentTimeMillis() + delayMs;
    }

    /**
     * Called after every successful load, so the next failure of any track starts again at 5 s.
     */
    private static synchronized void resetRetry() {
        retryTrackId = "";
        retryAttempts = 0;
        retryAfterMs = 0L;
    }

    /**
     * Splits on any line break and skips lines that do not match TIMED_LINE or whose text is
     * blank. The input order is kept and the result cannot be modified.
     */
    static List<LyricLine> parseSyncedLyrics(String syncedLyrics) {
        if (syncedLyrics == null || syncedLyrics.isBlank()) {
            return List.of();
        }

        List<LyricLine> lines = new ArrayList<>();
        for (String rawLine : syncedLyrics.split("\\R")) {
            Matcher matcher = TIMED_LINE.matcher(rawLine);
            if (!matcher.matches() || matcher.group(4).isBlank()) {
                continue;
            }

            long minutes = Long.parseLong(matcher.group(1));
            long seconds = Long.parseLong(matcher.group(2));
            String fraction = matcher.group(3);
            // The fraction is padded to three digits, so ".5" is 500 ms and ".45" is 450 ms. For
            // example, [01:23.45] gives 60000 + 23000 + 450 = 83450 ms.
            long milliseconds =
                    fraction == null ? 0L : Long.parseLong((fraction + "000").substring(0, 3));
            lines.add(
                    new LyricLine(
                            minutes * 60_000L + seconds * 1_000L + milliseconds, matcher.group(4).trim()));
        }
        return List.copyOf(lines);
    }

    /**
     * Publishes only results for the currently requested track. Its line list mirrors the
     * document's lines index by index, which view relies on when it looks up TTML timing.
     */
    private static void store(String trackId, TtmlLyrics.Document document, SourceInfo source) {
        if (trackId.equals(requestedTrackId)) {
            List<LyricLine> lines = document.lines().stream()
                    .map(line -> new LyricLine(line.startMs(), line.text()))
                    .toList();
            lyrics = new LyricsData(trackId, lines, document);
            sourceInfo = source;
        }
    }

    /**
     * A cached file that parses to no lines is deleted, so the next request goes to the network
     * instead of hitting it again. Read errors give an empty document.
     */
    private static TtmlLyrics.Document readTtml(String trackId) {
        Path path = ttmlPath(trackId);
        if (!Files.isRegularFile(path)) {
            return TtmlLyrics.Document.EMPTY;
        }

        try {
            TtmlLyrics.Document parsed = TtmlLyrics.parse(Files.readString(path, StandardCharsets.UTF_8));
            if (parsed.lines().isEmpty()) {
                Files.deleteIfExists(path);
            }
            return parsed;
        } catch (IOException exception) {
            SpotifyControlMod.LOGGER.debug("Unable to read cached TTML lyrics", exception);
            return TtmlLyrics.Document.EMPTY;
        }
    }

    /**
     * Found by title and artists through BundledLyrics and loaded from the classpath. A missing
     * resource or a read or parse error gives an empty document, and request() then falls through
     * to the cache.
     */
    private static TtmlLyrics.Document readBundledTtml(TrackInfo track) {
        return BundledLyrics.find(track.name(), track.artists())
                .map(
                        entry -> {
                            try (InputStream stream = LyricsCache.class.getResourceAsStream(entry.resourcePath())) {
                                if (stream == null) {
                                    SpotifyControlMod.LOGGER.warn(
                                            "Bundled lyrics resource is missing: {}",
                                            entry.resourcePath());
                                    return TtmlLyrics.Document.EMPTY;
                                }
                                return TtmlLyrics.parse(
                                        new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                            } catch (IOException | RuntimeException exception) {
                                SpotifyControlMod.LOGGER.warn(
                                        "Unable to load bundled lyrics for {}",
                                        track.name(),
                                        exception);
                                return TtmlLyrics.Document.EMPTY;
                            }
                        })
                .orElse(TtmlLyrics.Document.EMPTY);
    }

    /**
     * The TTML is written to a ".tmp" sibling and then moved over the destination, so a reader
     * does not see a half-written file. The sidecar is written after it. IO errors only reach the
     * debug log, and store still publishes the lyrics.
     */
    private static void writeTtml(
            String trackId, TtmlLyrics.Document document, SourceInfo source) {
        if (document.lines().isEmpty()) {
            return;
        }

        try {
            Files.createDirectories(TTML_CACHE_DIRECTORY);
            Path destination = ttmlPath(trackId);
            Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
            Files.writeString(temporary, TtmlLyrics.write(document), StandardCharsets.UTF_8);
            Files.move(
                    temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(
                    sourcePath(trackId), source.serialize(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            SpotifyControlMod.LOGGER.debug("Unable to cache generated TTML lyrics", exception);
        }
    }

    private static Path ttmlPath(String trackId) {
        return TTML_CACHE_DIRECTORY.resolve(safeTrackId(trackId) + ".ttml");
    }

    private static Path sourcePath(String trackId) {
        return TTML_CACHE_DIRECTORY.resolve(safeTrackId(trackId) + ".source");
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, so
     * "track:abc/1" gives "track_abc_1". Results longer than 96 characters are replaced by the hex
     * hashCode of the sanitized text.
     */
    private static String safeTrackId(String trackId) {
        String safeTrackId =
                trackId == null ? "unknown" : trackId.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safeTrackId.length() > 96) {
            safeTrackId = Integer.toHexString(safeTrackId.hashCode());
        }
        return safeTrackId;
    }

    /**
     * A missing or unreadable sidecar gives CACHED_UNKNOWN.
     */
    private static SourceInfo readSourceInfo(String trackId) {
        Path path = sourcePath(trackId);
        if (!Files.isRegularFile(path)) {
            return SourceInfo.CACHED_UNKNOWN;
        }
        try {
            return SourceInfo.parse(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return SourceInfo.CACHED_UNKNOWN;
        }
    }

    /**
     * Runs when there is no track. It resets everything, including pulse and retry state. Loads
     * still running finish, but store drops their results because no track is requested.
     */
    private static synchronized void clear() {
        requestedTrackId = "";
        inFlightTrackId = "";
        lyrics = LyricsData.EMPTY;
        status = "No lyrics requested";
        sourceInfo = SourceInfo.NONE;
        pulsedTrackId = "";
        pulsedLineStartMs = -1L;
        pulsedWordIndex = -1;
        wordPulseStartedAtMs = 0L;
        resetRetry();
    }

    /**
     * A null becomes an empty string. Form encoding turns spaces into "+".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * The snapshot published by store. lines holds each document line's start and text in the same
     * order as ttml.lines().
     */
    @Environment(EnvType.CLIENT)
    private record LyricsData(String trackId, List<LyricLine> lines, TtmlLyrics.Document ttml) {
        private static final LyricsData EMPTY =
                new LyricsData("", List.of(), TtmlLyrics.Document.EMPTY);
    }

    /**
     * Native TTML result, where wordTimed records whether the span-count test passed before any
     * regeneration.
     */
    @Environment(EnvType.CLIENT)
    private record NativeLyrics(TtmlLyrics.Document document, boolean wordTimed) {
        private static final NativeLyrics EMPTY =
                new NativeLyrics(TtmlLyrics.Document.EMPTY, false);
    }

    /**
     * Provider name and timing label shown in the status and saved in the ".source" sidecar.
     */
    @Environment(EnvType.CLIENT)
    private record SourceInfo(String provider, String timing) {
        private static final SourceInfo NONE =
                new SourceInfo("None", "unavailable");
        private static final SourceInfo LOADING =
                new SourceInfo("Loading", "checking providers");
        private static final SourceInfo CACHED_UNKNOWN =
                new SourceInfo("Cached lyrics", "timing unknown");

        private String description() {
            return provider + " · " + timing;
        }

        /**
         * Newlines inside either field become spaces, so parse can split at the first line break
         * and recover both parts.
         */
        private String serialize() {
            return provider.replace('\n', ' ') + "\n" + timing.replace('\n', ' ');
        }

        /**
         * "line" or "estimated" is checked before "word", so "line-timed · estimated words" shows
         * as "Lines" and "word/syllable-timed" as "Worded". LOADING and NONE match neither
         * substring and are then recognized by identity, and CACHED_UNKNOWN ends at "Unknown".
         */
        private String displayTiming() {
            String normalizedTiming = timing == null ? "" : timing.toLowerCase(Locale.ROOT);
            if (normalizedTiming.contains("line") || normalizedTiming.contains("estimated")) {
                return "Lines";
            }
            if (normalizedTiming.contains("word") || normalizedTiming.contains("syllable")) {
                return "Worded";
            }
            if (this == LOADING) {
                return "Loading";
            }
            if (this == NONE) {
                return "Unavailable";
            }
            return "Unknown";
        }

        /**
         * Both halves must be non-blank after the split, or the result is CACHED_UNKNOWN.
         */
        private static SourceInfo parse(String serialized) {
            String[] parts = (serialized == null ? "" : serialized).split("\\R", 2);
            return parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()
                    ? new SourceInfo(parts[0].trim(), parts[1].trim())
                    : CACHED_UNKNOWN;
        }
    }

    /**
     * Start time in milliseconds from the beginning of the track, with the line's text.
     */
    @Environment(EnvType.CLIENT)
    public record LyricLine(long timeMs, String text) {
    }

    /**
     * activeWordIndex is -1 when no word is active, and the progress values run from 0 to 1.
     */
    @Environment(EnvType.CLIENT)
    public record LyricView(
            String previous,
            String current,
            String next,
            float lineProgress,
            float karaokeProgress,
            float hopProgress,
            int activeWordIndex,
            float currentOpacity) {
        public static final LyricView EMPTY =
                new LyricView("", "", "", 0.0f, 0.0f, 0.0f, -1, 1.0f);

        /**
         * False both for EMPTY and for the view before the first line, which has blank current
         * text but a next line.
         */
        public boolean available() {
            return !current.isBlank();
        }
    }
}
