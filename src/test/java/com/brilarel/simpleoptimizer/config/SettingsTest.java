/*
 * Each test writes its settings lines with TestGame.settings, which first clears the config
 * folder, and then loads SimpleOptimizerConfig from that file in this process. That way no test
 * sees files another test left. The tests check how values are brought into range, how defaults
 * apply, how text values are read loosely, and how cycling writes back to the file.
 */
package com.brilarel.simpleoptimizer.config;

import com.brilarel.simpleoptimizer.client.HudPosition;
import com.brilarel.simpleoptimizer.profile.QualityProfile;

import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {
    @Test
    void numbersArePulledIntoTheirRangesAndUnreadableOnesTakeTheDefault() throws Exception {
        // As the asserts show: X 500 falls to 300, 6.0 reads as 6, 0 seconds rises to 1, the huge
        // interval drops to 10000, soon gives 60, 0.1 rises to 0.25, Infinity gives 20.0, and high
        // gives 0.975.
        SimpleOptimizerConfig config = settings("hudOffsetX=500", "hudOffsetY=6.0", "leakSampleSeconds=0",
                "chunkRampIntervalMs=99999999999", "restartCooldownMinutes=soon", "chunkRampLoadedFraction=0.1",
                "pregenPauseBelowTps=Infinity", "emergencyHeapRatio=high");
        assertEquals(300, config.hudOffsetX());
        assertEquals(6, config.hudOffsetY());
        assertEquals(1, config.leakSampleSeconds());
        assertEquals(10_000L, config.chunkRampIntervalMs());
        assertEquals(60L, config.restartCooldownMinutes());
        assertEquals(0.25, config.chunkRampLoadedFraction());
        assertEquals(20.0, config.pregenPauseBelowTps());
        assertEquals(0.975, config.emergencyHeapRatio());
    }

    @Test
    void onlyTrueTurnsASwitchOnAndAMissingOneKeepsItsDefault() throws Exception {
        // yes turns the HUD off, TRUE with spaces turns the item optimizer on, and the missing
        // leak guardian switch keeps its default of on.
        SimpleOptimizerConfig config = settings("hud=yes", "itemOptimizer= TRUE ");
        assertFalse(config.hudEnabled());
        assertTrue(config.itemOptimizerEnabled());
        assertTrue(config.leakGuardianEnabled());
    }

    @Test
    void profileAndHudCornerParseLooselyCycleAroundAndAreWrittenBack() throws Exception {
        SimpleOptimizerConfig config = settings("profile= ultra-low ", "hudPosition=bottom left");
        assertEquals(QualityProfile.ULTRA_LOW, config.profile());
        assertEquals(HudPosition.BOTTOM_LEFT, config.hudPosition());
        // Cycling wraps from ULTRA_LOW around to HIGH.
        assertEquals(QualityProfile.HIGH, config.cycleProfile());
        // The corner walks clockwise from BOTTOM_LEFT to TOP_LEFT, then to TOP_RIGHT.
        assertEquals(HudPosition.TOP_LEFT, config.cycleHudPosition());
        assertEquals(HudPosition.TOP_RIGHT, config.cycleHudPosition());
        // Toggling the HUD, which is on by default, returns false.
        assertFalse(config.toggleHud());

        // A fresh load sees the cycled and toggled values, so each change was written to the file.
        SimpleOptimizerConfig reloaded = SimpleOptimizerConfig.load();
        assertEquals(QualityProfile.HIGH, reloaded.profile());
        assertEquals(HudPosition.TOP_RIGHT, reloaded.hudPosition());
        assertFalse(reloaded.hudEnabled());

        SimpleOptimizerConfig unknown = settings("profile=turbo", "hudPosition=middle");
        assertEquals(QualityProfile.MEDIUM, unknown.profile());
        assertEquals(HudPosition.TOP_RIGHT, unknown.hudPosition());
        // An unknown corner falls back to TOP_RIGHT, so the next corner is BOTTOM_RIGHT.
        assertEquals(HudPosition.BOTTOM_RIGHT, unknown.cycleHudPosition());
    }
}
