/*
 * Describes one track plus the context it plays from. EMPTY stands for nothing playing and has a
 * blank id, so hasTrack returns false for it.
 */
package dev.cylelin.spotifycontrol.spotify.model;

public record TrackInfo(
        String id,
        String name,
        String artists,
        String albumArtUrl,
        String albumName,
        String contextType,
        String contextUri,
        String contextName,
        long durationMs
) {
    public static final TrackInfo EMPTY = new TrackInfo(
            "",
            "Nothing playing",
            "",
            null,
            "",
            "",
            "",
            "",
            0L
    );

    /**
     * The short form leaves the album and context fields blank.
     */
    public TrackInfo(String id, String name, String artists, String albumArtUrl, long durationMs) {
        this(id, name, artists, albumArtUrl, "", "", "", "", durationMs);
    }

    public boolean hasTrack() {
        return id != null && !id.isBlank();
    }

    /**
     * Prefers the context name, falls back to the album name, and never returns null.
     */
    public String sourceLabel() {
        if (contextName != null && !contextName.isBlank()) {
            return contextName;
        }
        return albumName == null ? "" : albumName;
    }
}
