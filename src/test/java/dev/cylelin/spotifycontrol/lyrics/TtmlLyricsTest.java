/*
 * Checks the TTML lyric format three ways: parse reads timed lines and word spans in each clock
 * form and drops untimed lines, write then parse gives an equal document, and generate turns plain
 * timed lines into word-timed lines.
 */
package dev.cylelin.spotifycontrol.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.Document;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.EnhancedLine;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.SourceLine;
import dev.cylelin.spotifycontrol.lyrics.TtmlLyrics.WordSpan;
import org.junit.jupiter.api.Test;

class TtmlLyricsTest {
    @Test
    void parseReadsTimedLinesWordsAndEveryClockForm() {
        // Clock forms covered: hh:mm:ss.fff, m:ss.fff, seconds with "s" and milliseconds with
        // "ms"; 00:01:02.345 and 1:02.345 both read as 62 345 ms.
        Document document = TtmlLyrics.parse("""
                <tt xmlns="http://www.w3.org/ns/ttml"><body><div>
                <p begin="00:01:02.345" end="64000ms"><span begin="1:02.345" end="63.000s">Hel</span><span \
                begin="63000ms" end="63.5s">lo</span> <span begin="63.5s" end="00:01:04.000">world</span></p>
                <p>untimed</p>
                <p begin="10.5s" end="12s">plain two words</p>
                </div></body></tt>""");

        // "Hel" and "lo" have no space between them and join into "Hello"; the untimed line is
        // dropped, and lines come out sorted by start, so the 10.5 s line is first; a line without
        // spans is split into timed words from 10 500 to 12 000.
        assertEquals(List.of(
                new EnhancedLine(10_500L, 12_000L, List.of(new WordSpan("plain", 10_500L, 11_062L),
                        new WordSpan("two", 11_062L, 11_437L), new WordSpan("words", 11_437L, 12_000L))),
                new EnhancedLine(62_345L, 64_000L, List.of(new WordSpan("Hello", 62_345L, 63_500L),
                        new WordSpan("world", 63_500L, 64_000L)))), document.lines());
        // Input that is not TTML gives the EMPTY document rather than an exception.
        assertEquals(Document.EMPTY, TtmlLyrics.parse("not ttml"));
    }

    @Test
    void writtenDocumentParsesBackTheSame() {
        // "R&B" and "<3>" need XML escaping on write, and 3 723 456 ms is 1:02:03.456, which needs
        // the hour field.
        Document document = new Document(List.of(
                new EnhancedLine(1_250L, 3_000L, List.of(new WordSpan("R&B", 1_250L, 2_000L),
                        new WordSpan("<3>", 2_000L, 3_000L))),
                new EnhancedLine(3_723_456L, 3_725_000L, List.of(new WordSpan("late", 3_723_456L, 3_725_000L)))));

        assertEquals(document, TtmlLyrics.parse(TtmlLyrics.write(document)));
    }

    @Test
    void generateEndsLinesAtTheNextLineOrTrackEndAndSpreadsWords() {
        // Lines are given out of start order, and the one at 5 s is only spaces; it is dropped, so
        // "one" is bounded by the 10 s track end, not by 5 s.
        Document document = TtmlLyrics.generate(List.of(new SourceLine(3_000L, "one"),
                new SourceLine(5_000L, "  "), new SourceLine(0L, "ab c")), 10_000L);

        // "ab c" fills its line up to the next one; "one" is cut to its sung time, not the track's end.
        assertEquals(List.of(
                new EnhancedLine(0L, 3_000L, List.of(new WordSpan("ab", 0L, 1_800L), new WordSpan("c", 1_800L, 3_000L))),
                new EnhancedLine(3_000L, 10_000L, List.of(new WordSpan("one", 3_000L, 5_750L)))), document.lines());
        // With a track length of 0, the single line "x" from 1 s still ends at 5 s.
        assertEquals(5_000L, TtmlLyrics.generate(List.of(new SourceLine(1_000L, "x")), 0L).lines().getFirst().endMs());
    }
}
