// Stand-in for Minecraft's TextFieldWidget (intermediary class_342), for running MusiMenu outside the game.
package net.minecraft;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * This field has no cursor, unlike Minecraft's text field: typing always appends at the end, and
 * Backspace always erases the last character.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> textPredicate = Objects::nonNull;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    /** setMaxLength: also cuts the text to it */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
    }

    /** setText: taken only if the predicate accepts it, cut to the maximum length */
    public void method_1852(String text) {
        if (textPredicate.test(text)) {
            this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setTextPredicate */
    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    /** setPlaceholder: shown while the field is empty */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    void onClick(double mouseX, double mouseY) {
        // clicking only focuses the field; the screen does that
    }

    @Override
    boolean charTyped(char character) {
        if (!field_22763 || character < ' ' || text.length() >= maxLength) {
            return false;
        }
        String typed = text + character;
        if (textPredicate.test(typed)) {
            text = typed;
        }
        return true;
    }

    @Override
    boolean keyPressed(int key) {
        // Backspace erases the last character
        if (key == 259 && field_22763 && !text.isEmpty()) {
            String erased = text.substring(0, text.length() - 1);
            if (textPredicate.test(erased)) {
                text = erased;
            }
            return true;
        }
        return false;
    }

    @Override
    void render(class_332 context, class_327 textRenderer, int mouseX, int mouseY, boolean focused) {
        context.method_25294(x(), y(), x() + width(), y() + height(), focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x() + 1, y() + 1, x() + width() - 1, y() + height() - 1, 0xFF000000);
        int textY = y() + (height() - 8) / 2;
        if (text.isEmpty() && !focused && placeholder != null) {
            context.method_51439(textRenderer, placeholder, x() + 4, textY, 0xFF707070, true);
            return;
        }
        // Shows the start of the text cut to the width, with a steady underscore while focused;
        // the game's field scrolls to keep its cursor in view and blinks it.
        String shown = textRenderer.method_27523(text, width() - 8);
        context.method_51433(textRenderer, focused ? shown + "_" : shown, x() + 4, textY,
                field_22763 ? 0xFFE0E0E0 : 0xFF707070, true);
    }
}
