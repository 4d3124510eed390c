/*
 * A LeakGuardian is built on freshly cleared settings, and the test calls System.gc() before each
 * sample so that sample counts as post-GC. During warm-up, each post-GC sample adds 2 to the leak
 * score and writes one CSV row. A sample taken with no GC in between writes no row.
 */
package com.brilarel.simpleoptimizer.monitor;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeakGuardianTest {
    @Test
    void warmUpScoresTwoPerPostGcSampleAndEachGcAddsOneCsvRow() throws Exception {
        SimpleOptimizerConfig config = settings();
        LeakGuardian guardian = new LeakGuardian(config);
        // No GC has run since the guardian was built, so this first sample is not post-GC.
        assertFalse(guardian.sample().postGcSample());
        for (int samples = 1; samples <= 3; samples++) {
            System.gc();
            LeakSnapshot snapshot = guardian.sample();
            assertTrue(snapshot.postGcSample());
            assertEquals(samples * 2, snapshot.leakScore());
            assertEquals("HEALTHY", snapshot.state());
        }
        List<String> rows = Files.readAllLines(config.diagnosticsDirectory().resolve("memory-history.csv"));
        // The header plus one row for each of the three post-GC samples gives 4.
        assertEquals(4, rows.size(), rows.toString());
        assertEquals("timestamp,used_mb,max_mb,gc_count,gc_time_ms,raw_growth_mb_min,robust_growth_mb_min,retained_growth_mb,"
                + "gc_recovery_pct,heap_pressure_pct,evidence,confirmed,leak_score,state", rows.get(0));
        // The third sample's row ends with a score of 3 * 2 = 6.
        assertTrue(rows.get(3).endsWith(",false,6,HEALTHY"), rows.get(3));
    }
}
