// Stand-in for Minecraft's BlockEntity (intermediary class_2586), for running MusiMenu outside the game.
package net.minecraft;

public class class_2586 {
}
