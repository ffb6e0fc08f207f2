// Stand-in for Minecraft's ClickableWidget (intermediary class_339), for running MusiMenu outside the game:
// the common part of buttons, sliders and text fields on a screen.
package net.minecraft;

public abstract class class_339 {
    /** active: an inactive widget is drawn greyed out and takes no clicks */
    public boolean field_22763 = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** The widget's label, for the game to show what is on screen. */
    public class_2561 message() {
        return message;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A click on the widget, which has already been checked to be active and under the mouse. */
    abstract void onClick(double mouseX, double mouseY);

    void onDrag(double mouseX) {
    }

    boolean keyPressed(int key) {
        return false;
    }

    boolean charTyped(char character) {
        return false;
    }

    /** render: draws the widget, its body lighter while the mouse is over it */
    void render(class_332 context, class_327 textRenderer, int mouseX, int mouseY, boolean focused) {
        boolean hovered = field_22763 && isMouseOver(mouseX, mouseY);
        context.method_25294(x, y, x + width, y + height, hovered || focused ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1,
                !field_22763 ? 0xFF2A2A2A : hovered ? 0xFF6A6A6A : 0xFF4A4A4A);
        context.method_27534(textRenderer, message, x + width / 2, y + (height - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
