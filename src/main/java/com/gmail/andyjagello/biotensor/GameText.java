/*
 * The glyph list that every screen hands to FreeType when it builds a font: printable ASCII,
 * Cyrillic А-я with Ёё, and the few typographic marks the interface prints. A text field drops a
 * typed character the font lacks, so Cyrillic callsigns need the Cyrillic range here.
 */
package com.gmail.andyjagello.biotensor;

/** Набор символов для шрифтов интерфейса. */
public final class GameText {

    private static final String CHARSET = build();

    private GameText() {}

    public static String charset() { return CHARSET; }

    private static String build() {
        StringBuilder sb = new StringBuilder();
        for (char c = 32; c < 127; c++) sb.append(c);
        for (char c = 'А'; c <= 'я'; c++) sb.append(c);
        // знаки, которые печатает интерфейс
        sb.append("Ёё·•—→«»");
        return sb.toString();
    }
}
