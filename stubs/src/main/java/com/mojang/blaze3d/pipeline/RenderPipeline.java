// Stand-in for Minecraft's RenderPipeline (com.mojang.blaze3d.pipeline), for running MusiMenu outside the game:
// names how a draw is made; the stand-in's DrawContext only records it.
package com.mojang.blaze3d.pipeline;

import net.minecraft.class_2960;

public record RenderPipeline(class_2960 location) {
}
