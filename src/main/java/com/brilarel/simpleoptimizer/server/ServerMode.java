/*
 * Classifies a server object as integrated, dedicated or unknown by matching the names of the
 * classes in its hierarchy case-insensitively.
 */
package com.brilarel.simpleoptimizer.server;

import java.util.Locale;

public enum ServerMode {
    INTEGRATED("Integrated/singleplayer"), DEDICATED("Dedicated server"), UNKNOWN("Unknown server mode");
    private final String label;
    ServerMode(String label) { this.label = label; }
    public String label() { return label; }

    public static ServerMode detect(Object server) {
        if (server == null) return UNKNOWN;
        // The first class with a match decides the result, and within each class integrated is
        // checked before dedicated; a null server gives UNKNOWN.
        for (Class<?> c = server.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName().toLowerCase(Locale.ROOT);
            String simple = c.getSimpleName().toLowerCase(Locale.ROOT);
            if (name.contains("integratedserver") || simple.contains("integratedserver")) return INTEGRATED;
            if (name.contains("dedicatedserver") || simple.contains("dedicatedserver")) return DEDICATED;
        }
        return UNKNOWN;
    }
}
