// Stand-in for Fabric Loader's ClientModInitializer, for running MusiMenu outside the game: the `client` entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
