/*
 * Ramps the client render distance up one step at a time after a world is joined or the profile's
 * distance changes, so chunks have time to load before the view widens. tick is meant to be called
 * repeatedly; it detects a level switch by reference identity, and all progress lives in static
 * fields shared by tick, begin and reset. Each step raises the effective distance by one once
 * enough of the visible square of chunks is loaded or the stage has waited too long. The getters
 * expose this state for display, falling back to the live or profile distance before a ramp has
 * started.
 */
package com.brilarel.simpleoptimizer.client;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.profile.QualityProfile;

final class ChunkLoadSmoother {
    /**
     * Compared by identity with the current level; a change starts a fresh ramp, and null means no
     * world is loaded.
     */
    private static Object lastLevel;
    /**
     * A value of -1 marks an unknown or not-yet-started ramp; the getters replace it with a
     * fallback.
     */
    private static int targetDistance = -1;
    private static int effectiveDistance = -1;
    private static int loadedChunks = -1;
    private static long nextStepAt = 0L;
    private static long stageStartedAt = 0L;
    private static boolean ramping = false;

    private ChunkLoadSmoother() {
    }

    static void tick(QualityProfile profile) {
        Object currentLevel = ClientReflection.currentClientLevel();
        if (currentLevel != lastLevel) {
            lastLevel = currentLevel;
            if (currentLevel != null) begin(profile, true);
            else reset();
        }

        if (currentLevel == null) return;

        loadedChunks = ClientReflection.loadedClientChunks();

        if (profile.renderDistance() != targetDistance) {
            begin(profile, false);
        }
        // With smoothing off or the ramp finished, the distance is left as the profile set it and
        // is not re-enforced.
        if (!SimpleOptimizer.CONFIG.chunkSmoothingEnabled() || !ramping) {
            return;
        }

        int actualDistance = ClientReflection.getRenderDistance();
        // Reasserts the ramp's distance whenever the game reports a different value, so another
        // writer cannot jump straight to the full target mid-ramp.
        if (actualDistance > 0 && actualDistance != effectiveDistance) {
            ClientReflection.setRenderDistance(effectiveDistance);
        }

        long now = System.currentTimeMillis();
        if (now < nextStepAt || effectiveDistance >= targetDistance) {
            return;
        }

        // Example: effective distance 8 gives a 17 by 17 square, 289 chunks; with a fraction of
        // 0.8 that needs 231 loaded, while the floor of 25 keeps tiny distances from passing with
        // a handful of chunks.
        int expectedChunks = square(effectiveDistance * 2 + 1);
        int requiredLoaded = Math.max(25, (int) Math.round(expectedChunks * SimpleOptimizer.CONFIG.chunkRampLoadedFraction()));
        // An unknown chunk count (negative) does not hold the ramp back
        boolean generationCaughtUp = loadedChunks < 0 || loadedChunks >= requiredLoaded;
        // The timeout caps how long a slow load can stall the ramp; once it passes, the step
        // happens even if loading has not caught up.
        boolean stageTimedOut = now - stageStartedAt >= SimpleOptimizer.CONFIG.chunkRampMaxHoldMs();

        if (generationCaughtUp || stageTimedOut) {
            effectiveDistance++;
            ClientReflection.setRenderDistance(effectiveDistance);
            stageStartedAt = now;
            nextStepAt = now + SimpleOptimizer.CONFIG.chunkRampIntervalMs();
            if (effectiveDistance >= targetDistance) {
                ramping = false;
            }
        } else {
            // Not ready yet, so recheck after half a second instead of waiting a full ramp
            // interval.
            nextStepAt = now + 500L;
        }
    }

    static void onProfileChanged(QualityProfile profile) {
        if (lastLevel != null) begin(profile, false);
    }

    /**
     * Sets the target from the profile and picks a starting distance; targets of 7 or less, or
     * disabled smoothing, are applied at once with no ramp.
     */
    private static void begin(QualityProfile profile, boolean newWorld) {
        targetDistance = profile.renderDistance();
        if (!SimpleOptimizer.CONFIG.chunkSmoothingEnabled() || targetDistance <= 7) {
            effectiveDistance = targetDistance;
            ClientReflection.setRenderDistance(targetDistance);
            ramping = false;
            return;
        }
        int actual = ClientReflection.getRenderDistance();
        // Example: target 16 with a configured start of 6 gives safeStart 6, responsiveCap 12 and
        // start 12, so the ramp runs 12 to 16; the start is never more than 4 below the target.
        int safeStart = Math.min(SimpleOptimizer.CONFIG.chunkRampStartDistance(), targetDistance);
        int responsiveCap = Math.max(6, targetDistance - 4);
        int start = Math.min(targetDistance, Math.max(safeStart, responsiveCap));
        if (!newWorld && actual > 0 && actual < targetDistance) {
            // When the distance changes within the same world, never start below the current distance.
            start = Math.max(start, actual);
        }
        effectiveDistance = start;
        ClientReflection.setRenderDistance(effectiveDistance);
        long now = System.currentTimeMillis();
        stageStartedAt = now;
        nextStepAt = now + SimpleOptimizer.CONFIG.chunkRampIntervalMs();
        // No ramp is needed when the start already equals the target.
        ramping = effectiveDistance < targetDistance;
        SimpleOptimizer.LOGGER.fine("Chunk smoother: render distance " + effectiveDistance + " -> " + targetDistance);
    }

    static int loadedChunks() {
        return loadedChunks;
    }

    /**
     * Before any ramp has run, reports the live game setting, or the profile's distance if that
     * cannot be read.
     */
    static int effectiveDistance() {
        if (effectiveDistance > 0) return effectiveDistance;
        int actual = ClientReflection.getRenderDistance();
        return actual > 0 ? actual : SimpleOptimizer.CONFIG.profile().renderDistance();
    }

    static int targetDistance() {
        return targetDistance > 0 ? targetDistance : SimpleOptimizer.CONFIG.profile().renderDistance();
    }

    static boolean ramping() {
        return ramping;
    }

    /**
     * Example: distance 10 gives a 21 by 21 square of 441 chunks; with 300 loaded this returns
     * 141, and it returns -1 while the loaded count is unknown.
     */
    static int estimatedPendingChunks() {
        if (loadedChunks < 0) return -1;
        int visible = square(effectiveDistance() * 2 + 1);
        return Math.max(0, visible - loadedChunks);
    }

    /**
     * Called when the world is left, so every getter falls back to live or profile values until
     * the next begin.
     */
    private static void reset() {
        targetDistance = -1;
        effectiveDistance = -1;
        loadedChunks = -1;
        ramping = false;
        nextStepAt = 0L;
        stageStartedAt = 0L;
    }

    private static int square(int value) {
        return value * value;
    }
}
