/*
 * Merges partly filled dropped-item stacks that lie close together, working only through
 * reflection on objects passed in as plain Object. tick counts server ticks and calls sweep on a
 * configured interval; sweep gathers item entities from every level via collectItemEntities,
 * groups them into buckets by StackKey, then pours later stacks in each bucket into earlier ones
 * within a radius. ItemAccess instances hold the reflected members for one entity class and are
 * cached in accessCache, while levelsMethod and iterableMethods cache the level lookups, so most
 * discovery runs once. The last* fields record the latest sweep for the accessor methods.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Conservative, reflection/identity-based dropped-item stack compactor.
 *
 * <p>Game classes are never imported at compile time; the current entity/item structure is discovered
 * by type names and method signatures at runtime.  Proximity alone is never treated as identity:
 * the item, tag payload and capability fields must identify the same stack shape, and stacks are only
 * combined up to the reported maximum stack size.</p>
 */
public final class DroppedItemOptimizer {
    /**
     * Counts ticks seen while enabled; a sweep runs only when it is a multiple of the current
     * interval.
     */
    private long tickCounter;
    private long totalMergedEntities;
    /**
     * Entity count from the previous sweep; tick reads it to shorten the interval once it reaches
     * the critical threshold.
     */
    private int lastLoadedItems;
    private int lastMergedEntities;
    private double lastRadius;
    private long lastSweepMicros;
    /**
     * Keeps the enumeration warning to at most one per optimizer instance.
     */
    private boolean warnedUnavailable;

    /**
     * Server getter that yielded levels; once found it is called directly on later sweeps without
     * probing again.
     */
    private Method levelsMethod;
    /**
     * Per level class, every public non-static no-argument method returning an Iterable; all of
     * them are invoked on each sweep and their item entities are pooled.
     */
    private final Map<Class<?>, List<Method>> iterableMethods = new LinkedHashMap<>();
    /**
     * Per entity class result of ItemAccess.discover; computeIfAbsent stores nothing for a null
     * result, so discovery is retried for classes where it failed.
     */
    private final Map<Class<?>, ItemAccess> accessCache = new LinkedHashMap<>();
    private final SimpleOptimizerConfig config;

    public DroppedItemOptimizer(SimpleOptimizerConfig config) {
        this.config = config;
    }

    public void tick(Object server, double mspt) {
        if (!config.itemOptimizerEnabled() || server == null) return;
        tickCounter++;
        int every = config.itemSweepTicks();
        // Under critical load the interval is halved with a floor of 10 ticks: 100 becomes 50,
        // while 12 becomes 10.
        if (lastLoadedItems >= config.itemCriticalThreshold()) every = Math.max(10, every / 2);
        if (tickCounter % every != 0L) return;
        sweep(server, mspt);
    }

    /** Runs one merge pass over all loaded dropped items. */
    public synchronized void sweep(Object server, double mspt) {
        // synchronized, so calls on this instance, including the one LeakMitigationManager makes,
        // run one at a time.
        long start = System.nanoTime();
        List<Object> entities = collectItemEntities(server);
        lastLoadedItems = entities.size();
        lastMergedEntities = 0;
        // Below the minimum count nothing is merged, but the statistics are still refreshed so
        // they describe this pass.
        if (entities.size() < config.itemMinEntitiesBeforeSweep()) {
            lastRadius = config.itemMergeRadius();
            lastSweepMicros = (System.nanoTime() - start) / 1_000L;
            return;
        }
        // Either a heavy entity count or mspt above 45 switches to the heavy radius.
        double radius = entities.size() >= config.itemHeavyThreshold() || mspt > 45.0
                ? config.itemHeavyMergeRadius()
                : config.itemMergeRadius();
        // Critical load or mspt of 80 or more raises the radius to at least the heavy radius plus
        // 1, capped at 8: a heavy radius of 3 gives 4, and one of 9 gives 8.
        if (entities.size() >= config.itemCriticalThreshold() || mspt >= 80.0) {
            radius = Math.min(8.0, Math.max(radius, config.itemHeavyMergeRadius() + 1.0));
        }
        lastRadius = radius;
        // The entity distance method's result is compared against this squared radius.
        final double radiusSq = radius * radius;
        // With very many loose items, allow a larger cleanup budget than the normal one.
        int mergeBudget = config.itemMaxMergesPerSweep();
        // The doubled budget is capped at 10000, so 300 becomes 600 and 6000 becomes 10000.
        if (entities.size() >= config.itemCriticalThreshold()) mergeBudget = Math.min(10_000, mergeBudget * 2);

        // Group by item, tag and capability safety.
        Map<StackKey, List<Entry>> buckets = new LinkedHashMap<>();
        for (Object entity : entities) {
            try {
                ItemAccess access = access(entity);
                if (access == null) continue;
                Object stack = access.stack(entity);
                if (stack == null) continue;
                int count = access.count(stack);
                if (count <= 0) continue;
                int max = access.maxStack(stack, count);
                // Stacks with a maximum of 1, or already full, are never candidates; when no
                // getter fits, maxStack returns the count itself, so those stacks are skipped too.
                if (max <= 1 || count >= max) continue;
                StackKey key = access.key(stack);
                // A null key means the item or tag could not be read; stacks flagged for
                // capability data are left out entirely.
                if (key == null || key.unsafeCapabilities) continue;
                // LinkedHashMap keeps buckets and entries in collection order, which fixes which
                // stacks become targets first.
                buckets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Entry(entity, stack, access));
            } catch (Throwable ignored) {
                // One unusual entity must not stop the rest of the world's cleanup.
            }
        }

        // The label lets the budget check end the merging of all remaining groups at once.
        budget:
        for (List<Entry> group : buckets.values()) {
            if (group.size() < 2) continue;
            // targets holds earlier entries that still have items; each source is poured into them
            // in order, and a source with items left becomes a target itself. Example with max 64:
            // counts 40, 30, 10 give 24 from the 30 to the 40, leaving 6 as a new target; the 10
            // skips the full 64 and goes into the 6, which becomes 16, and the 10 is absorbed.
            List<Entry> targets = new ArrayList<>();
            for (Entry source : group) {
                int sourceCount;
                // Counts are read again because earlier moves in this group may have changed them.
                try { sourceCount = source.access.count(source.stack); } catch (Throwable ignored) { continue; }
                if (sourceCount <= 0) continue;
                boolean absorbed = false;
                for (Entry target : targets) {
                    try {
                        int targetCount = target.access.count(target.stack);
                        if (targetCount <= 0) continue;
                        int targetMax = target.access.maxStack(target.stack, targetCount);
                        if (targetCount >= targetMax) continue;
                        // Distance is measured from the target entity to the source entity with
                        // the target's access.
                        if (target.access.distanceSq(target.entity, source.entity) > radiusSq) continue;
                        if (!target.access.capsCompatible(target.stack, source.stack)) continue;
                        int room = targetMax - targetCount;
                        int moved = Math.min(room, sourceCount);
                        if (moved <= 0) continue;
                        // The target is raised before the source is lowered; the emptied source
                        // entity is not removed by this code.
                        target.access.setCount(target.stack, targetCount + moved);
                        sourceCount -= moved;
                        source.access.setCount(source.stack, sourceCount);
                        if (sourceCount == 0) {
                            lastMergedEntities++;
                            totalMergedEntities++;
                            absorbed = true;
                        }
                        // Only fully emptied sources count toward the budget.
                        if (lastMergedEntities >= mergeBudget) break budget;
                        if (sourceCount == 0) break;
                    } catch (Throwable ignored) {
                        // Keep this candidate separate on any reflection/vendor anomaly.
                    }
                }
                // An absorbed source never becomes a target; a partly drained one joins with its
                // remaining count.
                if (!absorbed && sourceCount > 0) targets.add(source);
            }
        }
        lastSweepMicros = (System.nanoTime() - start) / 1_000L;
    }

    public int lastLoadedItems() { return lastLoadedItems; }
    public int lastMergedEntities() { return lastMergedEntities; }
    public long totalMergedEntities() { return totalMergedEntities; }
    public double lastRadius() { return lastRadius; }
    /**
     * Converts the microsecond timing to fractional milliseconds, so 2500 microseconds gives 2.5.
     */
    public double lastSweepMillis() { return lastSweepMicros / 1_000.0; }

    private List<Object> collectItemEntities(Object server) {
        // Deduplicates by reference, because several getters on one level may return overlapping
        // collections, and an entity's own equals cannot merge distinct entities.
        IdentityHashMap<Object, Boolean> result = new IdentityHashMap<>();
        try {
            Iterable<?> levels = levels(server);
            if (levels == null) return List.of();
            for (Object level : levels) {
                if (level == null) continue;
                List<Method> methods = iterableMethods(level.getClass());
                for (Method method : methods) {
                    try {
                        // A getter that throws or returns something that is not Iterable is
                        // skipped, and the next one is tried.
                        Object value = method.invoke(level);
                        if (!(value instanceof Iterable<?> collection)) continue;
                        for (Object entity : collection) if (isItemEntity(entity)) result.put(entity, Boolean.TRUE);
                    } catch (Throwable ignored) {
                        // Try the next obfuscated iterable getter.
                    }
                }
            }
        } catch (Throwable e) {
            // Only failures outside the per-getter try reach here; entities collected before the
            // failure are still returned.
            if (!warnedUnavailable) {
                warnedUnavailable = true;
                SimpleOptimizer.LOGGER.warning("Item Optimizer could not enumerate dropped items on this Forge build; " +
                        "it has disabled itself for this sweep: " + e.getClass().getSimpleName());
            }
        }
        return new ArrayList<>(result.keySet());
    }

    /**
     * Probes the server's public no-argument Iterable getters and keeps the first whose first
     * non-null element has a class named ServerLevel in its superclass chain. After that only the
     * cached method is used, and a non-iterable result returns null without probing again.
     */
    private Iterable<?> levels(Object server) {
        try {
            if (levelsMethod != null) {
                Object value = levelsMethod.invoke(server);
                return value instanceof Iterable<?> it ? it : null;
            }
            for (Method method : server.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 ||
                        !Iterable.class.isAssignableFrom(method.getReturnType())) continue;
                try {
                    Object value = method.invoke(server);
                    if (!(value instanceof Iterable<?> it)) continue;
                    Object sample = firstNonNull(it);
                    // An empty iterable gives no sample and is passed over, so levels stay
                    // undiscovered until some getter returns a populated collection.
                    if (sample != null && classHierarchyContains(sample.getClass(), "ServerLevel")) {
                        levelsMethod = method;
                        return it;
                    }
                } catch (Throwable ignored) {
                    // Wrong iterable getter; try the next one.
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    private List<Method> iterableMethods(Class<?> levelClass) {
        // Cached per level class, including an empty list when no method matches.
        return iterableMethods.computeIfAbsent(levelClass, cls -> {
            ArrayList<Method> methods = new ArrayList<>();
            for (Method method : cls.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 ||
                        !Iterable.class.isAssignableFrom(method.getReturnType())) continue;
                // A failed setAccessible still leaves the method in the list; invocation failures
                // are caught where it is called.
                try { method.setAccessible(true); } catch (Throwable ignored) {}
                methods.add(method);
            }
            return methods;
        });
    }

    private ItemAccess access(Object entity) {
        if (entity == null) return null;
        return accessCache.computeIfAbsent(entity.getClass(), ItemAccess::discover);
    }

    private static boolean isItemEntity(Object entity) {
        return entity != null && classHierarchyContains(entity.getClass(), "ItemEntity");
    }

    /**
     * Matches simple names only and walks superclasses but not interfaces, so a subclass of a
     * class named ItemEntity matches.
     */
    private static boolean classHierarchyContains(Class<?> type, String simpleName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) if (c.getSimpleName().equals(simpleName)) return true;
        return false;
    }

    /**
     * Any failure during iteration yields null.
     */
    private static Object firstNonNull(Iterable<?> values) {
        try { for (Object value : values) if (value != null) return value; }
        catch (Throwable ignored) {}
        return null;
    }

    /**
     * The stack is captured once when bucketing; counts are read from it live during merging.
     */
    private record Entry(Object entity, Object stack, ItemAccess access) {}

    /**
     * The item is compared by reference and the tag by equals, so two stacks match only when they
     * share the same item object and have equal tags or both have null tags.
     */
    private static final class StackKey {
        final Object item;
        final Object tag;
        final int hash;
        final boolean unsafeCapabilities;
        StackKey(Object item, Object tag, boolean unsafeCapabilities) {
            this.item = item;
            this.tag = tag;
            this.unsafeCapabilities = unsafeCapabilities;
            // The hash uses the identity hash for item, matching the == test in equals;
            // unsafeCapabilities is left out of the hash but still separates keys in equals.
            hash = 31 * System.identityHashCode(item) + Objects.hashCode(tag);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            if (!(other instanceof StackKey key)) return false;
            return item == key.item && Objects.equals(tag, key.tag) && unsafeCapabilities == key.unsafeCapabilities;
        }
    }

    /**
     * Reflected members for one entity class, all found by signature and type name in discover.
     */
    private static final class ItemAccess {
        private final Method stackGetter;
        private final Method distanceSq;
        private final Field countField;
        private final Field itemField;
        private final Field tagField;
        private final List<Field> capabilityFields;
        private final List<Method> maxStackGetters;
        private final Method capsCompatibleMethod;

        private ItemAccess(Method stackGetter, Method distanceSq, Field countField, Field itemField,
                           Field tagField, List<Field> capabilityFields, List<Method> maxStackGetters,
                           Method capsCompatibleMethod) {
            this.stackGetter = stackGetter;
            this.distanceSq = distanceSq;
            this.countField = countField;
            this.itemField = itemField;
            this.tagField = tagField;
            this.capabilityFields = capabilityFields;
            this.maxStackGetters = maxStackGetters;
            this.capsCompatibleMethod = capsCompatibleMethod;
        }

        /**
         * Returns null when any required member is missing or discovery throws, which makes sweep
         * skip entities of that class.
         */
        static ItemAccess discover(Class<?> entityClass) {
            try {
                Method stackGetter = null;
                for (Method method : entityClass.getMethods()) {
                    // Takes the first public no-argument method whose return type is named
                    // ItemStack; getMethods returns them in no set order, so with several
                    // candidates the pick is not fixed.
                    if (method.getParameterCount() == 0 && method.getReturnType().getSimpleName().equals("ItemStack")) {
                        stackGetter = method;
                        break;
                    }
                }
                if (stackGetter == null) return null;
                Class<?> stackClass = stackGetter.getReturnType();
                Field count = null;
                Field item = null;
                Field tag = null;
                ArrayList<Field> caps = new ArrayList<>();
                // Walks the stack class and its superclasses: the first int field becomes the
                // count, the first field of the item type the item, the first field whose type
                // name ends in CompoundTag the tag, and every field whose type name contains
                // Capability or capability is collected.
                for (Class<?> c = stackClass; c != null; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers())) continue;
                        try { f.setAccessible(true); } catch (Throwable ignored) {}
                        String type = f.getType().getName();
                        if (f.getType() == int.class && count == null) count = f;
                        if (type.equals("net.minecraft.world.item.Item") && item == null) item = f;
                        if (type.endsWith("CompoundTag") && tag == null) tag = f;
                        if (type.contains("Capability") || type.contains("capability")) caps.add(f);
                    }
                }
                // Without a tag field the stacks' data cannot be compared, so none are merged.
                if (count == null || item == null || tag == null) return null;
                Method distance = null;
                for (Method method : entityClass.getMethods()) {
                    // Picks the first method with one argument and a double result, where the
                    // argument is the entity's own type, a supertype of it, or a class whose
                    // superclass chain has one named Entity; it is called as
                    // target.distance(source).
                    if (method.getParameterCount() != 1 || method.getReturnType() != double.class) continue;
                    Class<?> arg = method.getParameterTypes()[0];
                    if (arg.isAssignableFrom(entityClass) || classHierarchyContains(arg, "Entity")) { distance = method; break; }
                }
                if (distance == null) return null;
                ArrayList<Method> maxStackGetters = new ArrayList<>();
                Method capsMethod = null;
                // Every int instance getter with maxstack in its name is kept; the caps method is
                // the last matching one-argument boolean method whose name contains caps or
                // compatible, because the loop does not stop at a match.
                for (Method method : stackClass.getMethods()) {
                    if (method.getParameterCount() == 0 && method.getReturnType() == int.class &&
                            !Modifier.isStatic(method.getModifiers()) &&
                            method.getName().toLowerCase(Locale.ROOT).contains("maxstack")) maxStackGetters.add(method);
                    if (method.getParameterCount() == 1 && method.getReturnType() == boolean.class &&
                            !Modifier.isStatic(method.getModifiers()) && method.getParameterTypes()[0].isAssignableFrom(stackClass)) {
                        String name = method.getName().toLowerCase(Locale.ROOT);
                        if (name.contains("caps") || name.contains("compatible")) capsMethod = method;
                    }
                }
                return new ItemAccess(stackGetter, distance, count, item, tag, caps, maxStackGetters, capsMethod);
            } catch (Throwable ignored) {
                return null;
            }
        }

        Object stack(Object entity) throws Exception { return stackGetter.invoke(entity); }
        int count(Object stack) throws Exception { return countField.getInt(stack); }
        /**
         * Negative values are stored as 0.
         */
        void setCount(Object stack, int value) throws Exception { countField.setInt(stack, Math.max(0, value)); }
        double distanceSq(Object a, Object b) throws Exception { return ((Number) distanceSq.invoke(a, b)).doubleValue(); }

        int maxStack(Object stack, int observedCount) {
            // The result is the largest max-stack-size getter value in the range from the count to
            // 64, and never less than the count or 1. A count of 10 with a getter returning 64
            // gives 64. If no getter fits, the result equals the count, so the stack is treated as
            // full.
            int max = Math.max(1, observedCount);
            for (Method method : maxStackGetters) {
                try {
                    int value = ((Number) method.invoke(stack)).intValue();
                    if (value >= observedCount && value <= 64) max = Math.max(max, value);
                } catch (Throwable ignored) {}
            }
            return max;
        }

        boolean capsCompatible(Object target, Object source) {
            // Without a comparison helper, stacks carrying capability data are already excluded by the key.
            if (capsCompatibleMethod == null) return true;
            // A result that is not a Boolean, or any failure, counts as incompatible.
            try { return capsCompatibleMethod.invoke(target, source) instanceof Boolean b && b; }
            catch (Throwable ignored) { return false; }
        }

        /**
         * Capability fields are checked only when no comparison method exists; any non-null one
         * then marks the key unsafe, and sweep skips such stacks.
         */
        StackKey key(Object stack) {
            try {
                Object item = itemField.get(stack);
                if (item == null) return null;
                Object tag = tagField.get(stack);
                boolean unsafeCaps = false;
                if (capsCompatibleMethod == null) {
                    for (Field f : capabilityFields) if (f.get(stack) != null) { unsafeCaps = true; break; }
                }
                return new StackKey(item, tag, unsafeCaps);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
