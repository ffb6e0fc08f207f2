/*
 * Unit checks of the lyric timing helpers: how a line's end is cut to its sung time, which word is
 * current at a given moment, and how a line's opacity fades between its end and the next line.
 */
package dev.cylelin.spotifycontrol.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LyricTimingTest {
    @Test
    void lineEndIsCappedBySungTime() {
        // "one two" from 1 s ends at 4.5 s when the bound is 60 s, at the bound when it is 3 s,
        // and at start + 1 (1 001 ms) when the bound is before the start.
        assertEquals(4_500L, LyricPulseTiming.effectiveLineEndMs("one two", 1_000L, 60_000L));
        assertEquals(3_000L, LyricPulseTiming.effectiveLineEndMs("one two", 1_000L, 3_000L));
        assertEquals(1_001L, LyricPulseTiming.effectiveLineEndMs("one", 1_000L, 900L));
    }

    @Test
    void wordIndexFollowsWordLengthsInsideTheLine() {
        // "aa" takes 0-300 and "bbbbbb" 300-1000.
        assertEquals(-1, LyricPulseTiming.wordIndex("aa bbbbbb", 0L, 1_000L, -1L));
        // At 299 ms the first word is current and at 300 the second; a time before the line, or
        // exactly at its end, gives -1, so the end is exclusive.
        assertEquals(0, LyricPulseTiming.wordIndex("aa bbbbbb", 0L, 1_000L, 299L));
        assertEquals(1, LyricPulseTiming.wordIndex("aa bbbbbb", 0L, 1_000L, 300L));
        assertEquals(-1, LyricPulseTiming.wordIndex("aa bbbbbb", 0L, 1_000L, 1_000L));
    }

    @Test
    void opacityIsFullWhileSungThenFadesToTheNextLine() {
        // Between the bounds 1 s and 3 s opacity falls from 1 to 0.5 at 2 s and reaches 0 by 4 s;
        // with equal bounds it stays at 1, even at 5 s.
        assertEquals(1.0f, LyricLineTransition.opacity(1_000L, 3_000L, 1_000L));
        assertEquals(0.5f, LyricLineTransition.opacity(1_000L, 3_000L, 2_000L));
        assertEquals(0.0f, LyricLineTransition.opacity(1_000L, 3_000L, 4_000L));
        assertEquals(1.0f, LyricLineTransition.opacity(3_000L, 3_000L, 5_000L));
    }
}
