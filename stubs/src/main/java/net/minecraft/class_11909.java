// Stand-in for Minecraft's Click (intermediary class_11909), for running MusiMenu outside the game:
// a mouse button at a point of the scaled screen (comp_4798 x, comp_4799 y; button 0 is the left one).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button) {
}
