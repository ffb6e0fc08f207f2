// Stand-in for Fabric API's HudElementRegistry, for running MusiMenu outside the game: the HUD's parts in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private record Entry(class_2960 id, HudElement element) {
    }

    // The game's own chat (drawn by the game, not here) and the elements mods attached around it.
    private static final List<Entry> ELEMENTS = new ArrayList<>(List.of(new Entry(VanillaHudElements.CHAT, null)));

    private HudElementRegistry() {
    }

    public static synchronized void attachElementBefore(class_2960 beforeThis, class_2960 id, HudElement element) {
        // Only CHAT is listed here, so any other vanilla id throws, unlike Fabric API, which
        // anchors to each of its vanilla HUD elements.
        int index = ELEMENTS.indexOf(ELEMENTS.stream().filter(entry -> entry.id().equals(beforeThis)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No HUD element " + beforeThis)));
        ELEMENTS.add(index, new Entry(id, element));
    }

    /** The game draws the HUD: every attached element, in order. */
    public static void render(class_332 context, class_9779 tickCounter) {
        List<Entry> elements;
        synchronized (HudElementRegistry.class) {
            elements = List.copyOf(ELEMENTS);
        }
        for (Entry entry : elements) {
            if (entry.element() != null) {
                entry.element().render(context, tickCounter);
            }
        }
    }
}
