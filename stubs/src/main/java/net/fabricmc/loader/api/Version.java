// Stand-in for Fabric Loader's Version, for running MusiMenu outside the game: a mod's version.
package net.fabricmc.loader.api;

public final class Version {
    private final String version;

    Version(String version) {
        this.version = version;
    }

    public String getFriendlyString() {
        return version;
    }
}
