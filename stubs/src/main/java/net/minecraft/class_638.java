// Stand-in for Minecraft's ClientWorld (intermediary class_638), for running MusiMenu outside the game:
// the world as this client sees it.
package net.minecraft;

public class class_638 extends class_1937 {
}
