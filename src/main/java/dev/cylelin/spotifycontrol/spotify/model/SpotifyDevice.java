/*
 * Data holder describing one playback device and its capability flags.
 */
package dev.cylelin.spotifycontrol.spotify.model;

public record SpotifyDevice(
        String id,
        String name,
        String type,
        boolean active,
        boolean restricted,
        boolean supportsVolume
) {
}
