/*
 * Reads a JSON array of title, artist and path objects from the mod's resources once, during class
 * initialization, into an immutable list, and looks entries up by title and artist. When the index
 * is missing or cannot be parsed, the list is empty and find returns an empty Optional.
 */
package dev.cylelin.spotifycontrol.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.SpotifyControlMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Verified word-timed lyrics shipped with the mod, listed in {@code /assets/musimenu/lyrics/index.json}. */
public final class BundledLyrics {
    private static final String INDEX = "/assets/musimenu/lyrics/index.json";
    private static final List<Entry> ENTRIES = readIndex();

    private BundledLyrics() {
    }

    /** The bundled lyrics whose title and one of whose artists (comma-separated) match, ignoring case. */
    public static Optional<Entry> find(String title, String artists) {
        // Splits on commas and trims each part, so "A, B" gives ["A", "B"]. Null artists give
        // [""], which only matches an entry whose artist is empty.
        List<String> names = Arrays.stream((artists == null ? "" : artists).split(",")).map(String::trim).toList();
        // The caller's title is trimmed but the entry's is not, and when entries repeat, the first
        // match in index order wins.
        return ENTRIES.stream()
                .filter(entry -> entry.title().equalsIgnoreCase(title == null ? "" : title.trim()))
                .filter(entry -> names.stream().anyMatch(entry.artist()::equalsIgnoreCase))
                .findFirst();
    }

    private static List<Entry> readIndex() {
        try (InputStream stream = BundledLyrics.class.getResourceAsStream(INDEX)) {
            if (stream == null) {
                SpotifyControlMod.LOGGER.warn("Bundled lyrics index is missing: {}", INDEX);
                return List.of();
            }
            List<Entry> entries = new ArrayList<>();
            for (JsonElement element : JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                // An entry lacking title, artist or path makes get return null and the call throw,
                // and the catch below then discards the whole index.
                entries.add(new Entry(entry.get("title").getAsString(), entry.get("artist").getAsString(),
                        entry.get("path").getAsString()));
            }
            return List.copyOf(entries);
        } catch (IOException | RuntimeException exception) {
            SpotifyControlMod.LOGGER.warn("Unable to read the bundled lyrics index", exception);
            return List.of();
        }
    }

    public record Entry(String title, String artist, String resourcePath) {
    }
}
