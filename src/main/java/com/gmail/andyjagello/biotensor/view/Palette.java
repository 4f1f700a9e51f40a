/*
 * Defines named core/tentacle color pairs, a fixed built-in set, and lookup by name. A program
 * source can pick one through a header comment, which is parsed into a name and resolved against
 * the built-ins.
 */
package com.gmail.andyjagello.biotensor.view;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Named visual color scheme for the core and the tentacles.
 */
public class Palette {

    public final String name;
    public final Color core;
    public final Color tentacle;

    public Palette(String name, Color core, Color tentacle) {
        this.name = name;
        this.core = core;
        this.tentacle = tentacle;
    }

    /**
     * Built-in schemes.
     */
    public static List<Palette> defaults() {
        // Builds fresh Palette and Color objects on every call, so callers can change the returned
        // list without affecting later calls.
        List<Palette> list = new ArrayList<>();
        list.add(new Palette("gold/violet", new Color(0.9f, 0.7f, 0.2f, 1f), new Color(0.8f, 0.5f, 0.9f, 0.8f)));
        list.add(new Palette("cyan/turquoise", new Color(0.3f, 0.8f, 1f, 1f), new Color(0.3f, 0.9f, 0.8f, 0.8f)));
        list.add(new Palette("magenta/purple", new Color(1f, 0.3f, 0.6f, 1f), new Color(0.7f, 0.3f, 0.9f, 0.8f)));
        list.add(new Palette("emerald/lime", new Color(0.3f, 0.9f, 0.5f, 1f), new Color(0.6f, 0.9f, 0.3f, 0.8f)));
        return list;
    }

    /** Looks up a built-in palette by name; defaults to the first if unknown. */
    public static Palette byName(String name) {
        // Matching is exact and case-sensitive; a null or unknown name matches nothing and falls
        // through to the first palette.
        for (Palette p : defaults()) if (p.name.equals(name)) return p;
        return defaults().get(0);
    }

    /**
     * Reads a palette directive from a source file header of the form
     * {@code // palette: <name>}. Returns null when no directive is present.
     */
    public static Palette fromProgramSource(String source) {
        if (source == null) return null;
        // A line ending in a carriage return still matches, because trim removes it.
        for (String line : source.split("\n")) {
            String t = line.trim();
            if (t.startsWith("// palette:")) {
                // For "// palette: cyan/turquoise" the rest after the prefix trims to
                // "cyan/turquoise"; an unknown name returns gold/violet rather than null.
                return byName(t.substring("// palette:".length()).trim());
            }
            // Blank lines and other comments are skipped, but the first code line ends the search,
            // so a directive below it is ignored.
            if (!t.isEmpty() && !t.startsWith("//")) break; // directive must be up top
        }
        return null;
    }
}
