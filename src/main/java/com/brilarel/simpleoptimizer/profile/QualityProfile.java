/*
 * Defines four fixed graphics presets, each bundling view distances, mipmap levels, biome blend
 * radius, an entity distance scale, three option ordinals and two on/off toggles, read through
 * plain accessors. next() steps through the presets in declaration order, and parse() turns free
 * text into a preset, falling back to MEDIUM.
 */
package com.brilarel.simpleoptimizer.profile;

public enum QualityProfile {
    /**
     * Arguments follow the constructor order: render and simulation distance, mipmap levels, biome
     * blend radius, entity distance scale, then the graphics, particles and clouds ordinals,
     * entity shadows and view bobbing.
     */
    HIGH(12, 8, 4, 5, 1.00, 1, 0, 2, true, true),
    MEDIUM(10, 6, 3, 2, 0.75, 0, 1, 1, true, true),
    LOW(7, 5, 2, 0, 0.60, 0, 2, 0, false, false),
    ULTRA_LOW(4, 4, 0, 0, 0.40, 0, 2, 0, false, false);

    private final int renderDistance;
    private final int simulationDistance;
    private final int mipmapLevels;
    private final int biomeBlendRadius;
    private final double entityDistanceScale;
    private final int graphicsOrdinal;
    private final int particlesOrdinal;
    private final int cloudsOrdinal;
    private final boolean entityShadows;
    private final boolean bobView;

    QualityProfile(
            int renderDistance,
            int simulationDistance,
            int mipmapLevels,
            int biomeBlendRadius,
            double entityDistanceScale,
            int graphicsOrdinal,
            int particlesOrdinal,
            int cloudsOrdinal,
            boolean entityShadows,
            boolean bobView
    ) {
        this.renderDistance = renderDistance;
        this.simulationDistance = simulationDistance;
        this.mipmapLevels = mipmapLevels;
        this.biomeBlendRadius = biomeBlendRadius;
        this.entityDistanceScale = entityDistanceScale;
        this.graphicsOrdinal = graphicsOrdinal;
        this.particlesOrdinal = particlesOrdinal;
        this.cloudsOrdinal = cloudsOrdinal;
        this.entityShadows = entityShadows;
        this.bobView = bobView;
    }

    public int renderDistance() { return renderDistance; }
    public int simulationDistance() { return simulationDistance; }
    public int mipmapLevels() { return mipmapLevels; }
    public int biomeBlendRadius() { return biomeBlendRadius; }
    public double entityDistanceScale() { return entityDistanceScale; }
    public int graphicsOrdinal() { return graphicsOrdinal; }
    public int particlesOrdinal() { return particlesOrdinal; }
    public int cloudsOrdinal() { return cloudsOrdinal; }
    public boolean entityShadows() { return entityShadows; }
    public boolean bobView() { return bobView; }
    public QualityProfile next() {
        QualityProfile[] values = values();
        // Wraps with modulo, so ULTRA_LOW (ordinal 3) gives (3 + 1) % 4 = 0, which is HIGH.
        return values[(ordinal() + 1) % values.length];
    }

    public static QualityProfile parse(String value) {
        if (value == null) return MEDIUM;
        // Case and separators are normalized, so " ultra-low " and "ultra low" both become
        // ULTRA_LOW.
        String normalized = value.trim().toUpperCase().replace('-', '_').replace(' ', '_');
        // Also accepts the spelling with no separator at all.
        if ("ULTRALOW".equals(normalized)) normalized = "ULTRA_LOW";
        try {
            return QualityProfile.valueOf(normalized);
        } catch (Exception ignored) {
            return MEDIUM;
        }
    }
}
