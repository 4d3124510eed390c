// Stand-in for the game's video settings at their defaults (Minecraft cannot be had here; see
// README).
package net.minecraft.client;

public class Options {
    public enum GraphicsStatus {
        FAST,
        FANCY,
        FABULOUS
    }

    public enum ParticleStatus {
        ALL,
        DECREASED,
        MINIMAL
    }

    public enum CloudStatus {
        OFF,
        FAST,
        FANCY
    }

    /**
     * These options are public fields here; the game keeps them private behind accessor methods of
     * the same names, such as renderDistance().
     */
    public final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    public final OptionInstance<Integer> simulationDistance = new OptionInstance<>("options.simulationDistance", 12);
    public final OptionInstance<Integer> mipmapLevels = new OptionInstance<>("options.mipmapLevels", 4);
    public final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("options.biomeBlendRadius", 2);
    public final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", 1.0);
    public final OptionInstance<GraphicsStatus> graphics = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    public final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    public final OptionInstance<CloudStatus> renderClouds = new OptionInstance<>("options.renderClouds", CloudStatus.FANCY);
    public final OptionInstance<Boolean> entityShadows = new OptionInstance<>("options.entityShadows", true);
    public final OptionInstance<Boolean> viewBobbing = new OptionInstance<>("options.viewBobbing", true);
}
