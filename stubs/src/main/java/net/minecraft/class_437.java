// Stand-in for Minecraft's Screen (intermediary class_437), for running MusiMenu outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private static final int KEY_ESCAPE = 256;

    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    private final List<class_339> widgets = new ArrayList<>();
    private class_339 focused;
    private class_339 dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): what setScreen does to a screen it opens */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    /** init: adds the screen's widgets */
    protected void method_25426() {
    }

    /** render: draws the screen's widgets */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : List.copyOf(widgets)) {
            widget.render(context, field_22793, mouseX, mouseY, widget == focused);
        }
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause: whether the game pauses while the screen is open */
    public boolean method_25421() {
        return true;
    }

    /** tick */
    public void method_25393() {
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** clearChildren */
    protected void method_37067() {
        widgets.clear();
        focused = null;
        dragging = null;
    }

    /** keyPressed: Escape closes the screen, other keys go to the focused widget */
    public boolean method_25404(class_11908 input) {
        if (input.key() == KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.keyPressed(input.key());
    }

    /** keyReleased */
    public boolean method_16803(class_11908 input) {
        return false;
    }

    /** mouseClicked: the active widget under the mouse takes the click and the focus */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.field_22763 && widget.isMouseOver(click.comp_4798(), click.comp_4799())) {
                focused = widget;
                dragging = click.button() == 0 ? widget : null;
                widget.onClick(click.comp_4798(), click.comp_4799());
                return true;
            }
        }
        return false;
    }

    /** mouseDragged: moves the widget the mouse went down on */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (dragging != null && click.button() == 0) {
            dragging.onDrag(click.comp_4798());
            return true;
        }
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(class_11909 click) {
        boolean wasDragging = dragging != null;
        dragging = null;
        return wasDragging;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** The screen's widgets in the order they were added, for the game to show what is on screen. */
    public List<class_339> widgets() {
        return List.copyOf(widgets);
    }

    /** Types the characters into the focused widget (the game's character input). */
    public boolean typeText(String text) {
        boolean typed = false;
        for (char character : text.toCharArray()) {
            typed |= focused != null && focused.charTyped(character);
        }
        return typed;
    }

    /** The widget that has the keyboard focus, or null. */
    public class_339 focusedWidget() {
        return focused;
    }
}
