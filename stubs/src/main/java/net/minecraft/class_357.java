// Stand-in for Minecraft's SliderWidget (intermediary class_357), for running MusiMenu outside the game.
package net.minecraft;

/**
 * Draws the slider's frame and handle as plain filled rectangles in fixed colours, where the
 * game's SliderWidget draws them with GUI sprite textures.
 */
public abstract class class_357 extends class_339 {
    /** value, from 0 to 1 */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();

    /** The slider's value from 0 to 1, for the game to show what is on screen. */
    public double value() {
        return field_22753;
    }

    @Override
    void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    void onDrag(double mouseX) {
        setValueFromMouse(mouseX);
    }

    @Override
    boolean keyPressed(int key) {
        // the arrow keys move the focused slider a step
        if (key == 263 || key == 262) {
            setValue(field_22753 + (key == 263 ? -1.0 : 1.0) / (width() - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (x() + 4)) / (width() - 8));
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    @Override
    void render(class_332 context, class_327 textRenderer, int mouseX, int mouseY, boolean focused) {
        boolean hovered = field_22763 && isMouseOver(mouseX, mouseY);
        context.method_25294(x(), y(), x() + width(), y() + height(), focused ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x() + 1, y() + 1, x() + width() - 1, y() + height() - 1, 0xFF303030);
        int handleX = x() + (int) (field_22753 * (width() - 8));
        context.method_25294(handleX, y(), handleX + 8, y() + height(), hovered ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(handleX + 1, y() + 1, handleX + 7, y() + height() - 1, 0xFF6A6A6A);
        context.method_27534(textRenderer, message(), x() + width() / 2, y() + (height() - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
