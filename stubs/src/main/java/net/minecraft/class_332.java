// Stand-in for Minecraft's DrawContext (intermediary class_332), for running MusiMenu outside the game:
// keeps every fill, text and texture drawn in a frame, so the game can print the frame or write it as a PNG.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.imageio.ImageIO;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    /** What was drawn, in order. */
    public final List<Drawn> drawn = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<Rect> scissors = new ArrayDeque<>();

    public enum Kind { FILL, TEXT, TEXTURE }

    /** A rectangle from (x1, y1) to (x2, y2), right and bottom edges outside. */
    public record Rect(int x1, int y1, int x2, int y2) {
        Rect intersection(Rect other) {
            return new Rect(Math.max(x1, other.x1), Math.max(y1, other.y1),
                    Math.min(x2, other.x2), Math.min(y2, other.y2));
        }

        boolean isEmpty() {
            return x2 <= x1 || y2 <= y1;
        }
    }

    /** The part of a texture drawn: width x height from (u, v), the texture taken as textureWidth x textureHeight. */
    public record Region(float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /**
     * One thing drawn: its area on screen, its colour (ARGB), the text for TEXT (with shadow or not), the texture
     * and its region for TEXTURE, and the scissor it was clipped to (null for none).
     */
    public record Drawn(Kind kind, Rect area, int color, String text, boolean shadow, class_2960 texture,
                       Region region, Rect clip) {
        /** Whether any of it shows inside its scissor. */
        public boolean visible() {
            return clip == null || !area.intersection(clip).isEmpty();
        }
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        add(Kind.FILL, transform(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)),
                color, null, false, null, null);
    }

    /** drawText(String) */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        add(Kind.TEXT, transform(x, y, x + textRenderer.method_1727(text), y + textRenderer.field_2000),
                color, text, shadow, null, null);
    }

    /** drawText(Text) */
    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }

    /** drawText(OrderedText) */
    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        method_51433(textRenderer, text.text(), x, y, color, shadow);
    }

    /** drawCenteredTextWithShadow(Text) */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    /** drawCenteredTextWithShadow(String) */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    /** drawTexture: the region (u, v, width, height) of a texture taken as textureWidth x textureHeight */
    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        add(Kind.TEXTURE, transform(x, y, x + width, y + height), 0xFFFFFFFF, null, false, texture,
                new Region(u, v, width, height, textureWidth, textureHeight));
    }

    /** enableScissor: later draws are clipped to the rectangle (and to any scissor already on) */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rect rect = transform(x1, y1, x2, y2);
        scissors.push(scissors.isEmpty() ? rect : rect.intersection(scissors.peek()));
    }

    /** disableScissor */
    public void method_44380() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /** getMatrices */
    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    private Rect transform(int x1, int y1, int x2, int y2) {
        Vector2f a = matrices.transformPosition(x1, y1, new Vector2f());
        Vector2f b = matrices.transformPosition(x2, y2, new Vector2f());
        return new Rect(Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)));
    }

    private void add(Kind kind, Rect area, int color, String text, boolean shadow, class_2960 texture,
                     Region region) {
        // Fully transparent draws show nothing.
        if (color >>> 24 == 0) {
            return;
        }
        Drawn item = new Drawn(kind, area, color, text, shadow, texture, region, scissors.peek());
        if (item.visible()) {
            drawn.add(item);
        }
    }

    /**
     * Writes what was drawn as a PNG of width x height GUI pixels, each scale x scale image pixels, over black:
     * fills as rectangles, text in a monospaced font (6 pixels a character), textures from the game's
     * TextureManager.
     */
    public void writePng(Path path, int width, int height, int scale) throws IOException {
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.scale(scale, scale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8));
        class_1060 textures = class_310.method_1551().method_1531();
        for (Drawn item : drawn) {
            Rect area = item.area();
            graphics.setClip(null);
            if (item.clip() != null) {
                Rect clip = item.clip();
                graphics.clipRect(clip.x1(), clip.y1(), clip.x2() - clip.x1(), clip.y2() - clip.y1());
            }
            switch (item.kind()) {
                case FILL -> {
                    graphics.setColor(new Color(item.color(), true));
                    graphics.fillRect(area.x1(), area.y1(), area.x2() - area.x1(), area.y2() - area.y1());
                }
                case TEXT -> {
                    if (item.shadow()) {
                        // the game's shadow: the colour at a quarter brightness, one pixel down and right
                        int shadow = item.color() & 0xFF000000 | (item.color() & 0xFCFCFC) >> 2;
                        drawChars(graphics, item.text(), area.x1() + 1, area.y1() + 1, shadow);
                    }
                    drawChars(graphics, item.text(), area.x1(), area.y1(), item.color());
                }
                case TEXTURE -> {
                    class_1043 texture = textures.getTexture(item.texture());
                    if (texture == null || texture.image().isClosed()) {
                        continue;
                    }
                    BufferedImage source = texture.image().toBufferedImage();
                    Region region = item.region();
                    float scaleX = source.getWidth() / (float) region.textureWidth();
                    float scaleY = source.getHeight() / (float) region.textureHeight();
                    graphics.drawImage(source, area.x1(), area.y1(), area.x2(), area.y2(),
                            Math.round(region.u() * scaleX), Math.round(region.v() * scaleY),
                            Math.round((region.u() + region.width()) * scaleX),
                            Math.round((region.v() + region.height()) * scaleY), null);
                }
            }
        }
        graphics.dispose();
        Files.createDirectories(path.toAbsolutePath().getParent());
        ImageIO.write(image, "png", path.toFile());
    }

    private static void drawChars(Graphics2D graphics, String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        int[] codePoints = text.codePoints().toArray();
        for (int index = 0; index < codePoints.length; index++) {
            graphics.drawString(Character.toString(codePoints[index]), x + index * 6, y + 7);
        }
    }
}
