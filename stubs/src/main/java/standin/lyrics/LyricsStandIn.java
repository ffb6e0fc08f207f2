// Stands in for the lyrics services MusiMenu asks: LRCLIB (/api/get, /api/search) and the Better Lyrics TTML
// service (/getLyrics), answering from a small catalogue of invented songs. Musixmatch and NetEase are not served.
package standin.lyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class LyricsStandIn {
    /** Word-timed TTML from /getLyrics, and LRC from LRCLIB. */
    public static final String NEON_HARBOR = "Neon Harbor";
    public static final String THE_PAPER_LANTERNS = "The Paper Lanterns";
    /** LRC from LRCLIB only; /getLyrics answers 404. */
    public static final String GLASS_ORCHARD = "Glass Orchard";
    public static final String MIRA_VALE = "Mira Vale";
    /** In no catalogue: every service answers 404 or nothing. */
    public static final String STATIC_BLOOM = "Static Bloom";
    public static final String KITE_THEORY = "Kite Theory";

    public static final List<Song> CATALOGUE = List.of(
            new Song(NEON_HARBOR, THE_PAPER_LANTERNS, "Low Tide Signals", 192_000L, 450L, List.of(
                    new Line(12_000L, "Lights across the water humming low"),
                    new Line(16_500L, "Every sign is flickering our names"),
                    new Line(21_000L, "We were paper boats in neon glow"),
                    new Line(25_500L, "Drifting where the harbor never sleeps"),
                    new Line(32_000L, "Hold on, hold on to the evening tide"),
                    new Line(36_500L, "Neon harbor, keep the lanterns bright"),
                    new Line(41_000L, "Hold on, hold on, we'll be home tonight"),
                    new Line(45_500L, "Neon harbor, burning through the night"))),
            new Song(GLASS_ORCHARD, MIRA_VALE, "Windowsill Seasons", 178_000L, 0L, List.of(
                    new Line(9_000L, "Apples made of glass are hanging low"),
                    new Line(13_200L, "Every branch is ringing when the wind blows"),
                    new Line(17_400L, "I walk the rows before the morning shows"),
                    new Line(21_600L, "A thousand little suns in a silent row"),
                    new Line(28_000L, "Don't you shake the tree, don't make a sound"),
                    new Line(32_200L, "Glass orchard, shining all around"))));

    private LyricsStandIn() {
    }

    public static void register(HttpServer server) {
        server.createContext("/api/get", exchange -> answer(exchange, "/api/get", LyricsStandIn::lrclibGet));
        server.createContext("/api/search", exchange -> answer(exchange, "/api/search", LyricsStandIn::lrclibSearch));
        server.createContext("/getLyrics", exchange -> answer(exchange, "/getLyrics", LyricsStandIn::getLyrics));
    }

    /**
     * Only the track and artist names are matched, case-insensitively; album_name and duration are
     * ignored, whereas LRCLIB's /api/get also takes them and matches the duration within about two
     * seconds.
     */
    private static Reply lrclibGet(Map<String, String> query) {
        return find(query, "track_name", "artist_name")
                .map(song -> new Reply(200, lrclibRecord(song)))
                .orElse(new Reply(404, "{\"code\":404,\"name\":\"TrackNotFound\"}"));
    }

    private static Reply lrclibSearch(Map<String, String> query) {
        return new Reply(200, CATALOGUE.stream()
                .filter(song -> contains(song.title(), query.getOrDefault("track_name", ""))
                        && contains(song.artist(), query.getOrDefault("artist_name", "")))
                .map(LyricsStandIn::lrclibRecord)
                .collect(Collectors.joining(",", "[", "]")));
    }

    private static Reply getLyrics(Map<String, String> query) {
        return find(query, "s", "a")
                .filter(song -> song.wordMs() > 0L)
                .map(song -> new Reply(200, "{\"ttml\":" + json(ttml(song)) + "}"))
                .orElse(new Reply(404, "{\"error\":\"Lyrics not found\"}"));
    }

    // The song whose title equals the title parameter and whose artist is one of the comma-separated artists.
    private static Optional<Song> find(Map<String, String> query, String titleParameter, String artistParameter) {
        String title = query.getOrDefault(titleParameter, "").trim();
        List<String> artists = Arrays.stream(query.getOrDefault(artistParameter, "").split(","))
                .map(String::trim)
                .toList();
        return CATALOGUE.stream()
                .filter(song -> song.title().equalsIgnoreCase(title)
                        && artists.stream().anyMatch(song.artist()::equalsIgnoreCase))
                .findFirst();
    }

    private static boolean contains(String value, String part) {
        return value.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    private static String lrclibRecord(Song song) {
        String synced = song.lines().stream()
                .map(line -> String.format(Locale.ROOT, "[%02d:%02d.%02d] %s", line.startMs() / 60_000L,
                        line.startMs() / 1_000L % 60L, line.startMs() % 1_000L / 10L, line.text()))
                .collect(Collectors.joining("\n"));
        String plain = song.lines().stream().map(Line::text).collect(Collectors.joining("\n"));
        return "{\"id\":" + (CATALOGUE.indexOf(song) + 1)
                + ",\"trackName\":" + json(song.title())
                + ",\"artistName\":" + json(song.artist())
                + ",\"albumName\":" + json(song.album())
                + ",\"duration\":" + song.durationMs() / 1_000.0
                + ",\"instrumental\":false"
                + ",\"plainLyrics\":" + json(plain)
                + ",\"syncedLyrics\":" + json(synced) + "}";
    }

    // Word-timed TTML: each word lasts the song's wordMs, one after another from the line's start.
    private static String ttml(Song song) {
        StringBuilder ttml = new StringBuilder("<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"en\"><body><div>");
        for (Line line : song.lines()) {
            String[] words = line.text().split(" ");
            ttml.append("<p begin=\"").append(time(line.startMs()))
                    .append("\" end=\"").append(time(line.startMs() + words.length * song.wordMs())).append("\">");
            ttml.append(IntStream.range(0, words.length)
                    .mapToObj(index -> "<span begin=\"" + time(line.startMs() + index * song.wordMs())
                            + "\" end=\"" + time(line.startMs() + (index + 1) * song.wordMs()) + "\">"
                            + words[index].replace("&", "&amp;").replace("<", "&lt;") + "</span>")
                    .collect(Collectors.joining(" ")));
            ttml.append("</p>");
        }
        return ttml.append("</div></body></tt>").toString();
    }

    private static String time(long ms) {
        return String.format(Locale.ROOT, "%d:%02d.%03d", ms / 60_000L, ms / 1_000L % 60L, ms % 1_000L);
    }

    private static String json(String value) {
        StringBuilder json = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            switch (character) {
                case '"' -> json.append("\\\"");
                case '\\' -> json.append("\\\\");
                case '\n' -> json.append("\\n");
                default -> json.append(character < 0x20 ? String.format("\\u%04x", (int) character) : character);
            }
        }
        return json.append('"').toString();
    }

    // Contexts match by prefix; anything longer than the exact path (e.g. NetEase's /api/search/pc) is not served.
    private static void answer(HttpExchange exchange, String path, Function<Map<String, String>, Reply> handler)
            throws IOException {
        Reply reply = exchange.getRequestURI().getPath().equals(path)
                ? handler.apply(query(exchange.getRequestURI().getRawQuery()))
                : new Reply(404, "{\"error\":\"Not found\"}");
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty()) {
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** An invented song; {@code wordMs} > 0 when the TTML service has it word-timed. */
    public record Song(String title, String artist, String album, long durationMs, long wordMs, List<Line> lines) {
    }

    public record Line(long startMs, String text) {
    }

    private record Reply(int status, String body) {
    }
}
