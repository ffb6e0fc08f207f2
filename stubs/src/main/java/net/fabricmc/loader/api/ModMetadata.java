// Stand-in for Fabric Loader's ModMetadata, for running MusiMenu outside the game: what a mod's fabric.mod.json says.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

public final class ModMetadata {
    private final String id;
    private final Version version;
    private final Map<String, List<String>> entrypoints;

    ModMetadata(String id, Version version, Map<String, List<String>> entrypoints) {
        this.id = id;
        this.version = version;
        this.entrypoints = entrypoints;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }

    /** The class names declared under the entrypoint key. */
    List<String> entrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }
}
