// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043), for running MusiMenu outside the game.
package net.minecraft;

import java.util.function.Supplier;

/**
 * Keeps the image only; Minecraft's class uploads it to the GPU.
 */
public class class_1043 implements AutoCloseable {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    class_1011 image() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }

    @Override
    public String toString() {
        return name.get() + " (" + image.method_4307() + "x" + image.method_4323() + ")";
    }
}
