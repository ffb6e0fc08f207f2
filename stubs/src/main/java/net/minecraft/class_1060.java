// Stand-in for Minecraft's TextureManager (intermediary class_1060), for running MusiMenu outside the game:
// the textures registered under their ids.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new LinkedHashMap<>();

    /** registerTexture: replaces (and closes) any texture under the id */
    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** destroyTexture */
    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture registered under the id, or null. */
    public class_1043 getTexture(class_2960 id) {
        return textures.get(id);
    }

    /** Every texture registered, by id. */
    public Map<class_2960, class_1043> textures() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(textures));
    }
}
