package dev.cylelin.spotifycontrol.jobs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import net.fabricmc.loader.api.FabricLoader;

/** What the job tests read back: the mod's config file, and the stand-in's player as the Web API shows it. */
final class JobsSupport {
    private JobsSupport() {
    }

    /**
     * Reads the file on disk, so a check sees only what was saved.
     */
    static JsonObject configFile() throws IOException {
        return JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("musimenu.json")))
                .getAsJsonObject();
    }

    /** Calls the stand-in's Web API with the mod's token, as another Spotify app of the user would. */
    static String webApi(String method, String path) {
        // Sends the mod's current access token and an empty body, whatever the method.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestGame.spotify.port() + path))
                .header("Authorization", "Bearer " + SpotifyConfigManager.get().accessToken)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException | InterruptedException error) {
            // Turns checked errors into a test failure, so callers inside lambdas need not declare
            // them.
            throw new AssertionError(error);
        }
    }

    static JsonObject player() {
        // If the body is not a JSON object, for example when it is empty, getAsJsonObject throws.
        return JsonParser.parseString(webApi("GET", "/v1/me/player")).getAsJsonObject();
    }
}
