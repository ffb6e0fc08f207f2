package dev.cylelin.spotifycontrol.lyrics;

import java.util.regex.Pattern;

/** Estimated word timing for lines that carry only a start time. */
public final class LyricPulseTiming {
    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final long BASE_SUNG_MS = 2_000L;
    private static final long SUNG_MS_PER_WORD = 750L;

    private LyricPulseTiming() {
    }

    /** Ends a line once its words could have been sung, so a long pause before the next line does not stretch them. */
    public static long effectiveLineEndMs(String text, long startMs, long rawEndMs) {
        long wordCount = WORD.matcher(text == null ? "" : text).results().count();
        return Math.max(startMs + 1L, Math.min(rawEndMs, startMs + BASE_SUNG_MS + SUNG_MS_PER_WORD * wordCount));
    }

    /** Index of the word sung at {@code progressMs} when the words share the line by length, or -1 outside it. */
    public static int wordIndex(String text, long startMs, long endMs, long progressMs) {
        return new TtmlLyrics.EnhancedLine(startMs, endMs, TtmlLyrics.estimatedWords(text, startMs, endMs))
                .activeWordIndex(progressMs);
    }
}
