// Stand-in for Minecraft's RenderPipelines (intermediary class_10799), for running MusiMenu outside the game.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    /** GUI_TEXTURED */
    public static final RenderPipeline field_56883 = new RenderPipeline(class_2960.method_60656("pipeline/gui_textured"));

    private class_10799() {
    }
}
