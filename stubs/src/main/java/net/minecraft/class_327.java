// Stand-in for Minecraft's TextRenderer (intermediary class_327), for running MusiMenu outside the game:
// a fixed-width font, every character 6 pixels wide, lines 9 pixels high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_327 {
    private static final int CHAR_WIDTH = 6;

    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** getWidth(Text) */
    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    /** trimToWidth: the longest start of the text that fits the width */
    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** wrapLines: breaks the text into lines no wider than the width, at spaces where it can */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (method_1727(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(class_5481.of(line.toString()));
                    line.setLength(0);
                }
                while (method_1727(word) > width && width >= CHAR_WIDTH) {
                    String part = method_27523(word, width);
                    lines.add(class_5481.of(part));
                    word = word.substring(part.length());
                }
                line.append(word);
            }
            if (!line.isEmpty()) {
                lines.add(class_5481.of(line.toString()));
            }
        }
        return lines;
    }
}
