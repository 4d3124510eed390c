package com.brilarel.simpleoptimizer.client;

import java.util.Locale;

/**
 * Constant order drives next(), which walks the corners clockwise: TOP_LEFT, TOP_RIGHT,
 * BOTTOM_RIGHT, BOTTOM_LEFT and back to TOP_LEFT, so reordering changes that cycle.
 */
public enum HudPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT;

    public HudPosition next() {
        HudPosition[] values = values();
        // Wraps past the last constant: BOTTOM_LEFT has ordinal 3, and (3 + 1) % 4 = 0 gives TOP_LEFT.
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Null or unrecognised input falls back to TOP_RIGHT, the config's default, and never throws.
     * For example, " bottom-left " gives BOTTOM_LEFT.
     */
    public static HudPosition parse(String value) {
        if (value == null) return TOP_RIGHT;
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        try {
            return HudPosition.valueOf(normalized);
        } catch (Exception ignored) {
            return TOP_RIGHT;
        }
    }
}
