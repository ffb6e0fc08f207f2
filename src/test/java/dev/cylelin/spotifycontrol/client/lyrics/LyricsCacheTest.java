package dev.cylelin.spotifycontrol.client.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.lyrics.LyricsCache.LyricLine;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.Document;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.EnhancedLine;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.WordSpan;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.lyrics.LyricsStandIn;

class LyricsCacheTest {
    private static final CountDownLatch MUSIXMATCH_TOKEN_ASKED = new CountDownLatch(1);
    /** While set, Musixmatch holds its answer until it counts down; else it answers 404 at once. */
    private static volatile CountDownLatch musixmatchHeld;

    static {
        TestGame.prepare();
        // Musixmatch, which the stand-in does not serve: 404 for everything, as the stand-in answers.
        try {
            HttpServer musixmatch = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            musixmatch.createContext("/", exchange -> {
                CountDownLatch held = musixmatchHeld;
                if (held != null) {
                    MUSIXMATCH_TOKEN_ASKED.countDown();
                    try {
                        held.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                    }
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            musixmatch.start();
            System.setProperty("musimenu.lyrics.musixmatchUrl", "http://127.0.0.1:" + musixmatch.getAddress().getPort());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @AfterAll
    static void stopStandIn() {
        TestGame.spotify.stop();
    }

    @Test
    void lrcLinesAreTimedAndUntimedOrBlankLinesSkipped() {
        assertEquals(List.of(new LyricLine(12_340L, "Hello"), new LyricLine(62_000L, "No fraction"),
                        new LyricLine(65_500L, "Half"), new LyricLine(7_380_123L, "Long")),
                LyricsCache.parseSyncedLyrics(
                        "[ar: Someone]\n[00:12.34] Hello\r\n[01:02]No fraction\n[00:20.00]   \nplain\n[1:05.5] Half\n[123:00.123] Long"));
    }

    @Test
    void richSyncWordsEndAtTheNextWordAndLinesStayBeforeTheNextLine() {
        Document document = LyricsCache.parseMusixmatchRichSync("""
                [{"ts":2.5,"l":[{"c":"Next","o":0}]},
                 {"ts":1.0,"te":3.0,"l":[{"c":"Hi","o":0},{"c":" ","o":0.5},{"c":"there","o":1.0}]}]""", 6_000L);

        // The first line is cut at the second's start; the second, without "te", at the track's end.
        assertEquals(List.of(
                new EnhancedLine(1_000L, 2_500L, List.of(new WordSpan("Hi", 1_000L, 1_500L),
                        new WordSpan("there", 2_000L, 2_500L))),
                new EnhancedLine(2_500L, 6_000L, List.of(new WordSpan("Next", 2_500L, 6_000L)))), document.lines());
        assertEquals(Document.EMPTY, LyricsCache.parseMusixmatchRichSync("{not json", 6_000L));
    }

    @Test
    void lrclibSearchTakesTheBestScoredMatchAndRejectsAWrongDuration() throws InterruptedException {
        // The stand-in's search returns both catalogue songs for "a" by "e"; only the duration tells them apart.
        assertEquals("LRCLIB synchronized lyrics found by search",
                lookUp(new TrackInfo("search-best", "a", "e", null, 178_000L)));
        assertEquals("Apples made of glass are hanging low", LyricsCache.view("search-best", 10_000L).current());

        // An exact title makes up for a partial artist, but not for a wrong duration.
        assertEquals("LRCLIB synchronized lyrics found by search",
                lookUp(new TrackInfo("search-title", "Glass Orchard", "Mira", null, 178_000L)));
        assertEquals("Lyrics services unavailable - retrying",
                lookUp(new TrackInfo("search-far", "Glass Orchard", "Mira", null, 300_000L)));
        assertFalse(LyricsCache.view("search-far", 10_000L).available());
    }

    @Test
    void wordPulseAnswersWhileTheMusixmatchTokenIsStillComing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        musixmatchHeld = release;
        try {
            // No TTML for this song, so the lookup goes on to ask Musixmatch for a token.
            LyricsCache.request(new TrackInfo("token-wait", LyricsStandIn.STATIC_BLOOM, LyricsStandIn.KITE_THEORY, null, 168_000L));
            assertTrue(MUSIXMATCH_TOKEN_ASKED.await(10, TimeUnit.SECONDS));
            // The HUD asks for the pulse every frame.
            assertEquals(0.0f, CompletableFuture.supplyAsync(() -> LyricsCache.wordPulse("token-wait", 0L))
                    .get(2, TimeUnit.SECONDS));
        } finally {
            musixmatchHeld = null;
            release.countDown();
        }
    }

    private static String lookUp(TrackInfo track) throws InterruptedException {
        LyricsCache.request(track);
        for (int attempt = 0; attempt < 150; attempt++) {
            // The status is set just before the lines are stored.
            if (!LyricsCache.upcoming(track.id(), 0L, 1).isEmpty() || LyricsCache.status().endsWith("retrying")) {
                return LyricsCache.status();
            }
            Thread.sleep(100L);
        }
        return LyricsCache.status();
    }
}
