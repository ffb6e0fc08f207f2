// Stand-in for Fabric Loader's ModInitializer, for running MusiMenu outside the game: the `main` entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
