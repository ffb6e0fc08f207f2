// Stand-in for Fabric Loader's FabricLoader, for running MusiMenu outside the game: finds the mods on the class path
// by their fabric.mod.json, and starts them as the loader does.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Map<String, ModContainer> mods;
    // One instance per entrypoint class, shared between entrypoint keys as the loader does.
    private final Map<String, Object> entrypointInstances = new HashMap<>();

    private FabricLoader(Map<String, ModContainer> mods) {
        this.mods = mods;
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader(findMods());
        }
        return instance;
    }

    /** The game directory: the system property fabric.gameDir, by default "run". */
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();
    }

    /** The game's config directory, made if missing. */
    public Path getConfigDir() {
        Path configDir = getGameDir().resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException error) {
            throw new UncheckedIOException("Creating config directory", error);
        }
        return configDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    /** Starts the mods as the loader does on a client: every `main` entrypoint, then every `client` one. */
    public void launch() {
        for (ModInitializer initializer : getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        for (ClientModInitializer initializer : getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
    }

    /** The instances of the classes the mods declare under the entrypoint key (e.g. "modmenu"). */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            for (String className : mod.getMetadata().entrypoints(key)) {
                Object entrypoint = entrypointInstances.computeIfAbsent(className, FabricLoader::instantiate);
                entrypoints.add(type.cast(entrypoint));
            }
        }
        return entrypoints;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not create entrypoint " + className, error);
        }
    }

    private static Map<String, ModContainer> findMods() {
        Map<String, ModContainer> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    Map<String, List<String>> entrypoints = new HashMap<>();
                    if (json.has("entrypoints")) {
                        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                            List<String> classNames = new ArrayList<>();
                            for (JsonElement value : entry.getValue().getAsJsonArray()) {
                                // an entrypoint is a class name, or an object whose "value" is one
                                classNames.add(value.isJsonObject()
                                        ? value.getAsJsonObject().get("value").getAsString()
                                        : value.getAsString());
                            }
                            entrypoints.put(entry.getKey(), classNames);
                        }
                    }
                    String id = json.get("id").getAsString();
                    mods.put(id, new ModContainer(new ModMetadata(id,
                            new Version(json.get("version").getAsString()), entrypoints)));
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException("Reading fabric.mod.json", error);
        }
        return mods;
    }
}
