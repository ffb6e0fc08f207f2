/*
 * Data holder for one queued track's id, display label and art URL.
 */
package dev.cylelin.spotifycontrol.spotify.model;

public record QueueTrack(String id, String label, String albumArtUrl) {
}
