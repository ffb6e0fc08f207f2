/*
 * Turns TTML text into a Document of lines with per-word timing, writes a Document back as TTML,
 * and builds Documents from line-timed or word-timed sources. parse reads every timed p element.
 * collectWords takes its words from the innermost timed spans and joins syllable spans into one
 * word. A line with no timed spans falls back to estimatedWords, which splits the line's time by
 * word length. generate and generateEnhanced sort lines and bound each one by the next line's
 * start or by the track length. EnhancedLine turns a playback time into karaoke fill, the active
 * word index and a hop height, all through progress.
 */
package dev.cylelin.spotifycontrol.lyrics;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Reads, writes and generates TTML lyrics whose lines carry per-word timing. */
public final class TtmlLyrics {
    /**
     * Words are runs of non-whitespace, the same pattern LyricPulseTiming counts with, so
     * estimated end times and estimated words agree on the word count.
     */
    private static final Pattern WORD = Pattern.compile("\\S+");
    /**
     * Optional hours, then minutes and seconds with an optional fraction: for "1:02.345", group 1
     * is null, group 2 is "1" and group 3 is "02.345".
     */
    private static final Pattern CLOCK_TIME = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Because parseTime uses matches(), "62345ms" cannot stop at the "m" alternative with "s" left
     * over, so the regex backtracks to "ms".
     */
    private static final Pattern OFFSET_TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)(h|m|s|ms)?");

    private TtmlLyrics() {
    }

    /** Reads the timed {@code <p>} lines of a TTML document; empty when the text is not readable TTML. */
    public static Document parse(String ttml) {
        // Null or blank input returns EMPTY without building a parser.
        if (ttml == null || ttml.isBlank()) {
            return Document.EMPTY;
        }
        try {
            // Namespace awareness lets getElementsByTagNameNS("*", "p") find p elements under the
            // TTML default namespace or any prefix.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this feature set, a document that declares a DOCTYPE fails to parse, and the
            // catch below turns that into EMPTY.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // broken XML still ends up in the catch.
            builder.setErrorHandler(new DefaultHandler());
            // The NodeList is in document order and includes nested p elements; the lines are
            // sorted by start time later.
            NodeList paragraphs = builder.parse(new InputSource(new StringReader(ttml)))
                    .getElementsByTagNameNS("*", "p");
            List<EnhancedLine> lines = new ArrayList<>();
            for (int index = 0; index < paragraphs.getLength(); index++) {
                Element paragraph = (Element) paragraphs.item(index);
                // A p element without begin is skipped even if its spans carry times.
                if (!paragraph.hasAttribute("begin")) {
                    continue;
                }
                // An unsupported time value throws here, and that discards the whole document
                // rather than only this line.
                long startMs = parseTime(paragraph.getAttribute("begin"));
                List<WordSpan> words = new ArrayList<>();
                // The one-element array is the glue flag shared across collectWords' recursion. It
                // starts false, so a line's first span never merges.
                collectWords(paragraph, words, new boolean[1]);
                // getTextContent joins the text of all descendants, so an untimed line still gets
                // every word for estimation.
                String text = paragraph.getTextContent().trim();
                // End time comes from an explicit end if there is one, else from the last timed
                // word. Failing both, the words-sung estimate is used with no upper bound: "one
                // two three" starting at 10_000 ends at 10_000 + 2_000 + 3 × 750 = 14_250.
                long endMs = paragraph.hasAttribute("end") ? parseTime(paragraph.getAttribute("end"))
                        : words.isEmpty() ? LyricPulseTiming.effectiveLineEndMs(text, startMs, Long.MAX_VALUE)
                        : words.getLast().endMs();
                // A line without timed spans has its text spread over its start to its end.
                if (words.isEmpty()) {
                    words = estimatedWords(text, startMs, endMs);
                }
                // Lines with no words at all, such as an empty p element, are dropped.
                if (!words.isEmpty()) {
                    lines.add(new EnhancedLine(startMs, endMs, List.copyOf(words)));
                }
            }
            // List.sort is stable, so lines with equal starts keep their document order.
            lines.sort(Comparator.comparingLong(EnhancedLine::startMs));
            return new Document(List.copyOf(lines));
        } catch (Exception exception) {
            return Document.EMPTY;
        }
    }

    /** Writes TTML that {@link #parse} reads back to the same document. */
    public static String write(Document document) {
        // The default TTML namespace on tt is enough for parse, because parse matches p elements
        // in any namespace.
        StringBuilder ttml = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n");
        for (EnhancedLine line : document.lines()) {
            // Every line gets an explicit end, so parse reads that end back instead of estimating
            // one.
            ttml.append("<p begin=\"").append(formatTime(line.startMs()))
                    .append("\" end=\"").append(formatTime(line.endMs())).append("\">");
            for (int index = 0; index < line.words().size(); index++) {
                WordSpan word = line.words().get(index);
                // Spans are separated by a space text node, which clears the glue flag in
                // collectWords, so the words are not merged when read back. Only &, < and > are
                // escaped, because the word sits in element text and not in an attribute.
                ttml.append(index > 0 ? " " : "")
                        .append("<span begin=\"").append(formatTime(word.startMs()))
                        .append("\" end=\"").append(formatTime(word.endMs())).append("\">")
                        .append(word.text().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</span>");
            }
            ttml.append("</p>\n");
        }
        return ttml.append("</div></body></tt>\n").toString();
    }

    /** Line-timed lyrics with estimated word timing: a line ends where the next begins, the last at the track's end. */
    public static Document generate(List<SourceLine> sourceLines, long trackDurationMs) {
        // Blank lines are dropped before sorting, so they neither become lines nor cut the line
        // before them short. The sorted stream is stable for equal starts.
        List<SourceLine> sorted = sourceLines.stream()
                .filter(line -> !line.text().isBlank())
                .sorted(Comparator.comparingLong(SourceLine::startMs))
                .toList();
        List<EnhancedLine> lines = new ArrayList<>();
        for (int index = 0; index < sorted.size(); index++) {
            SourceLine line = sorted.get(index);
            // The last line runs to the track's end when that is later than the line's start, and
            // otherwise for 4 s.
            long nextStartMs = index + 1 < sorted.size() ? sorted.get(index + 1).startMs()
                    : trackDurationMs > line.startMs() ? trackDurationMs : line.startMs() + 4_000L;
            // The line lasts at least 1 ms even when the next line starts at the same time: two
            // lines at 1000 give the first an end of 1001.
            long endMs = Math.max(line.startMs() + 1L, nextStartMs);
            // Words are spread only over the time they could be sung, while the line itself stays
            // until the next one. For "hello world" at 0 with the next line at 20_000, the words
            // end at min(20_000, 0 + 2_000 + 1_500) = 3_500.
            long sungEndMs = LyricPulseTiming.effectiveLineEndMs(line.text(), line.startMs(), endMs);
            lines.add(new EnhancedLine(line.startMs(), endMs, estimatedWords(line.text(), line.startMs(), sungEndMs)));
        }
        return new Document(List.copyOf(lines));
    }

    /** Orders word-timed lines and keeps each line, and its words, between its start and the next line's start. */
    public static Document generateEnhanced(List<EnhancedLine> lines, long trackDurationMs) {
        // Lines without words are dropped before sorting, so they cannot cut short the line before
        // them.
        List<EnhancedLine> sorted = lines.stream()
                .filter(line -> !line.words().isEmpty())
                .sorted(Comparator.comparingLong(EnhancedLine::startMs))
                .toList();
        List<EnhancedLine> bounded = new ArrayList<>();
        for (int index = 0; index < sorted.size(); index++) {
            EnhancedLine line = sorted.get(index);
            // The last line is limited by the track length if that is later than its start;
            // otherwise Long.MAX_VALUE leaves its own end as it is.
            long limitMs = index + 1 < sorted.size() ? sorted.get(index + 1).startMs()
                    : trackDurationMs > line.startMs() ? trackDurationMs : Long.MAX_VALUE;
            // The line's end is cut to the next line's start but kept at least 1 ms after its own
            // start. That keeps the clamp bounds below valid, because start never exceeds end.
            long endMs = Math.max(line.startMs() + 1L, Math.min(line.endMs(), limitMs));
            // Words are put in start order, which activeWordIndex's backward scan depends on. Each
            // start is then clamped into the line, and each end into the word's start to the
            // line's end. For a line from 1000 cut to 2500, a word at 2000–3000 becomes 2000–2500.
            List<WordSpan> words = line.words().stream()
                    .sorted(Comparator.comparingLong(WordSpan::startMs))
                    .map(word -> {
                        long wordStartMs = Math.clamp(word.startMs(), line.startMs(), endMs);
                        return new WordSpan(word.text(), wordStartMs, Math.clamp(word.endMs(), wordStartMs, endMs));
                    })
                    .toList();
            bounded.add(new EnhancedLine(line.startMs(), endMs, words));
        }
        return new Document(List.copyOf(bounded));
    }

    /** Spreads the words of {@code text} over the given time, each word's share following its length. */
    static List<WordSpan> estimatedWords(String text, long startMs, long endMs) {
        // A null text counts as empty, which gives no tokens. The weight is then 0, but it is
        // never divided by because the loop does not run.
        List<String> tokens = WORD.matcher(text == null ? "" : text).results().map(MatchResult::group).toList();
        // Each word weighs its length plus one for the gap after it, so short words still get
        // time.
        long weight = tokens.stream().mapToLong(token -> token.length() + 1L).sum();
        List<WordSpan> words = new ArrayList<>();
        long doneWeight = 0L;
        for (String token : tokens) {
            // Multiplying before dividing keeps whole-millisecond boundaries. Each word starts
            // where the one before it ended, and the last ends exactly at endMs. For "Hi there"
            // over 0–1000, the weights are 3 and 6 of 9, giving Hi 0–333 and there 333–1000.
            long wordStartMs = startMs + (endMs - startMs) * doneWeight / weight;
            doneWeight += token.length() + 1L;
            words.add(new WordSpan(token, wordStartMs, startMs + (endMs - startMs) * doneWeight / weight));
        }
        return List.copyOf(words);
    }

    // Timed spans without timed spans inside are words; spans not parted by whitespace are syllables of one word.
    private static void collectWords(Node parent, List<WordSpan> words, boolean[] glued) {
        // The glue flag travels through recursion, so a span inside an untimed wrapper can still
        // join its neighbour outside that wrapper.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Any text between spans, even a single space, ends a word. Comments and other node
            // types leave the flag unchanged.
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                glued[0] = false;
            } else if (node instanceof Element element) {
                // Only elements that are timed and have no timed descendants become words. Untimed
                // wrappers and timed containers are descended into instead.
                if (!element.hasAttribute("begin") || hasTimedDescendant(element)) {
                    collectWords(element, words, glued);
                    continue;
                }
                // A span may hold several words; they share its time by length. A span without end
                // gets zero-length words at its start.
                String text = element.getTextContent();
                long startMs = parseTime(element.getAttribute("begin"));
                long endMs = element.hasAttribute("end") ? parseTime(element.getAttribute("end")) : startMs;
                List<WordSpan> spanWords = estimatedWords(text, startMs, endMs);
                for (int index = 0; index < spanWords.size(); index++) {
                    WordSpan word = spanWords.get(index);
                    // The span's first word joins the previous word when no whitespace lies
                    // between them. The merged word keeps the earlier start and the later end:
                    // "Hel" 1000–1200 followed by "lo" 1200–1500 gives "Hello" 1000–1500. Empty
                    // text yields no words, so charAt(0) is never reached with empty text.
                    if (index == 0 && glued[0] && !words.isEmpty() && !Character.isWhitespace(text.charAt(0))) {
                        WordSpan previous = words.removeLast();
                        word = new WordSpan(previous.text() + word.text(), previous.startMs(),
                                Math.max(previous.endMs(), word.endMs()));
                    }
                    words.add(word);
                }
                // The next span may glue on only if this span ends in a non-space character; an
                // empty span clears the flag.
                glued[0] = !text.isEmpty() && !Character.isWhitespace(text.charAt(text.length() - 1));
            }
        }
    }

    private static boolean hasTimedDescendant(Element element) {
        // With "*" for both namespace and name, this lists every descendant element but not the
        // element itself.
        NodeList descendants = element.getElementsByTagNameNS("*", "*");
        for (int index = 0; index < descendants.getLength(); index++) {
            if (((Element) descendants.item(index)).hasAttribute("begin")) {
                return true;
            }
        }
        return false;
    }

    // Clock times (00:01:02.345, 1:02.345) and offsets (62.345s, 62345ms, 1m, 1h; no unit means seconds).
    private static long parseTime(String value) {
        // Clock syntax is tried first, so "1:02" is read as minutes and seconds and is never
        // offered to the offset pattern.
        String time = value.trim();
        Matcher clock = CLOCK_TIME.matcher(time);
        if (clock.matches()) {
            long hours = clock.group(1) == null ? 0L : Long.parseLong(clock.group(1));
            // "00:01:02.345" gives 0 + 60_000 + round(2.345 × 1000) = 62_345. Minutes and seconds
            // are not range-checked, so "0:90" gives 90_000.
            return hours * 3_600_000L + Long.parseLong(clock.group(2)) * 60_000L
                    + Math.round(Double.parseDouble(clock.group(3)) * 1_000.0);
        }
        Matcher offset = OFFSET_TIME.matcher(time);
        if (!offset.matches()) {
            // Other forms throw, and parse turns that into an EMPTY document.
            throw new IllegalArgumentException("Unsupported TTML time: " + value);
        }
        // A bare number falls to the default branch and is read as seconds.
        double unitMs = switch (offset.group(2) == null ? "s" : offset.group(2)) {
            case "h" -> 3_600_000.0;
            case "m" -> 60_000.0;
            case "ms" -> 1.0;
            default -> 1_000.0;
        };
        // The result is rounded to the nearest millisecond: "1.5ms" gives 2.
        return Math.round(Double.parseDouble(offset.group(1)) * unitMs);
    }

    private static String formatTime(long ms) {
        // Hours are not wrapped and take more digits when needed: 3_725_004 is written as
        // 01:02:05.004, which parseTime reads back as 3_725_004.
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                ms / 3_600_000L, ms / 60_000L % 60L, ms / 1_000L % 60L, ms % 1_000L);
    }

    private static double progress(WordSpan word, long ms) {
        // The end check comes first, so a zero-length word counts as fully sung once reached and
        // is never divided by zero. For a word from 1000 to 1500, ms 1250 gives 0.5.
        return ms >= word.endMs() ? 1.0 : ms <= word.startMs() ? 0.0
                : (double) (ms - word.startMs()) / (word.endMs() - word.startMs());
    }

    public record Document(List<EnhancedLine> lines) {
        /**
         * Records compare their lists by value, so an empty parse equals EMPTY.
         */
        public static final Document EMPTY = new Document(List.of());
    }

    public record EnhancedLine(long startMs, long endMs, List<WordSpan> words) {
        public String text() {
            // Words are joined by single spaces, so characterProgress counts one space between
            // each pair of words.
            return words.stream().map(WordSpan::text).collect(Collectors.joining(" "));
        }

        /** Share of the line's characters sung at {@code ms}, for the karaoke fill. */
        public float characterProgress(long ms) {
            int length = text().length();
            if (length == 0) {
                // With no characters, the fill jumps from empty to full at the line's end.
                return ms >= endMs ? 1.0f : 0.0f;
            }
            double sung = 0.0;
            for (int index = 0; index < words.size(); index++) {
                WordSpan word = words.get(index);
                // Each word adds its letters scaled by its progress. The space after a word counts
                // once that word ends, except after the last word. For "Hi there" (8 characters)
                // with Hi done and there half sung, the fill is (2 + 1 + 2.5) / 8 = 0.6875.
                sung += word.text().length() * progress(word, ms);
                if (index + 1 < words.size() && ms >= word.endMs()) {
                    sung += 1.0;
                }
            }
            return (float) Math.clamp(sung / length, 0.0, 1.0);
        }

        /** Lift of the active word: rises and falls back once over the word's time. */
        public float wordHopProgress(long ms) {
            int index = activeWordIndex(ms);
            // sin(π·p) is 0 at the word's start and end and 1 halfway through; with no active word
            // there is no lift.
            return index < 0 ? 0.0f : (float) Math.sin(Math.PI * progress(words.get(index), ms));
        }

        /** Index of the word being sung (the last one started), or -1 before the first word and after the line. */
        public int activeWordIndex(long ms) {
            // At or after the line's end no word is active, even if a word's own end is later.
            if (ms >= endMs) {
                return -1;
            }
            // The backward scan returns the last word that has started. During a gap between
            // words, the previous word stays active; this relies on words being in start order.
            for (int index = words.size() - 1; index >= 0; index--) {
                if (words.get(index).startMs() <= ms) {
                    return index;
                }
            }
            return -1;
        }
    }

    public record WordSpan(String text, long startMs, long endMs) {
    }

    public record SourceLine(long startMs, String text) {
    }
}
