// Stand-in for Minecraft's NativeImage (intermediary class_1011), for running MusiMenu outside the game:
// an image in memory, its pixels as ABGR ints.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored in this stub, and pixels start as a zero-filled Java array. Minecraft's
     * NativeImage instead allocates native memory and uses the flag to choose a zeroing
     * allocation.
     */
    public class_1011(int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read: decodes a PNG */
    public static class_1011 method_49277(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image: not a PNG");
        }
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    /** setColor (ABGR) */
    public void method_4305(int x, int y, int abgr) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        pixels[y * width + x] = abgr;
    }

    /** getWidth */
    public int method_4307() {
        return width;
    }

    /** getHeight */
    public int method_4323() {
        return height;
    }

    /** copyPixelsAbgr */
    public int[] method_48463() {
        checkAllocated();
        return pixels.clone();
    }

    @Override
    public void close() {
        pixels = null;
    }

    boolean isClosed() {
        return pixels == null;
    }

    BufferedImage toBufferedImage() {
        checkAllocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int index = 0; index < pixels.length; index++) {
            int abgr = pixels[index];
            image.setRGB(index % width, index / width, abgr & 0xFF00FF00 | (abgr & 0xFF0000) >> 16 | (abgr & 0xFF) << 16);
        }
        return image;
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }
}
