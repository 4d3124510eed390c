/*
 * Reflectively calls a client class's static profile-apply method when the quality profile is
 * enabled, then logs the count it returns.
 */
package com.brilarel.simpleoptimizer.startup;

import com.brilarel.simpleoptimizer.SimpleOptimizer;

import java.lang.reflect.Method;

public final class EarlyBootOptimizer {
    private EarlyBootOptimizer() {
    }

    public static void tryApply() {
        if (!SimpleOptimizer.CONFIG.applyQualityProfile()) {
            return;
        }

        try {
            Class<?> monitor = Class.forName("com.brilarel.simpleoptimizer.client.ClientRuntimeMonitor");
            Method apply = monitor.getDeclaredMethod("applyConfiguredProfile");
            apply.setAccessible(true);
            // The null receiver needs a static target; a missing class or method, or anything it
            // throws, is swallowed below.
            Object applied = apply.invoke(null);
            SimpleOptimizer.LOGGER.info("Fast Boot early quality pass updated " + applied + " option(s).");
        } catch (Throwable ignored) {
        }
    }
}
