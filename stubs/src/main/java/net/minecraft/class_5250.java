// Stand-in for Minecraft's MutableText (intermediary class_5250), for running MusiMenu outside the game.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Every translation key resolves to its en_us string whatever language is set, where the game uses
 * the player's chosen language and falls back to English only for keys it lacks.
 */
public final class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        String translation = Language.TRANSLATIONS.getOrDefault(key, key);
        if (args.length == 0) {
            return translation;
        }
        Object[] shown = new Object[args.length];
        for (int index = 0; index < args.length; index++) {
            shown[index] = args[index] instanceof class_2561 text ? text.getString() : String.valueOf(args[index]);
        }
        try {
            return String.format(translation, shown);
        } catch (IllegalFormatException error) {
            return translation;
        }
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.style = style;
        return copy;
    }

    /** styled: changes this text's style and returns it */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }

    /** The game's language (en_us): the lang files of Minecraft and of every mod on the class path. */
    private static final class Language {
        static final Map<String, String> TRANSLATIONS = load();

        private static Map<String, String> load() {
            // Only the minecraft namespace and namespaces named after loaded mods are read, and
            // only from the class path, where the game reads en_us.json under every namespace of
            // its enabled resource packs.
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                namespaces.add(mod.getMetadata().getId());
            }
            Map<String, String> translations = new HashMap<>();
            try {
                for (String namespace : namespaces) {
                    for (URL url : Collections.list(class_5250.class.getClassLoader()
                            .getResources("assets/" + namespace + "/lang/en_us.json"))) {
                        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                translations.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            return translations;
        }
    }
}
