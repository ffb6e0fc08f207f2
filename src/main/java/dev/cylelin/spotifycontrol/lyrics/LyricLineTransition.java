package dev.cylelin.spotifycontrol.lyrics;

/** Fades out a finished lyrics line while the next one has not begun. */
public final class LyricLineTransition {
    private LyricLineTransition() {
    }

    /** Full while the line is sung, then falling linearly to nothing at the next line's start. */
    public static float opacity(long lineEndMs, long nextLineStartMs, long progressMs) {
        if (progressMs <= lineEndMs || nextLineStartMs <= lineEndMs) {
            return 1.0f;
        }
        return Math.clamp(1.0f - (float) (progressMs - lineEndMs) / (nextLineStartMs - lineEndMs), 0.0f, 1.0f);
    }
}
