// Stand-in for Minecraft's Identifier (intermediary class_2960), for running MusiMenu outside the game.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** Identifier.of(namespace, path) */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** Identifier.ofVanilla(path) */
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    /** getPath */
    public String method_12832() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
