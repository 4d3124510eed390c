/*
 * Reaches Minecraft client objects entirely through reflection, locating them by type and member
 * shape rather than by member name, so nothing here compiles against the game classes. initialize
 * finds the Minecraft singleton through a static no-arg method returning its own type, then caches
 * the Options and Font instances held in its fields. Every entry point calls it first and returns
 * a neutral value (0, -1, null, false or a fallback size) when a lookup fails. Options are matched
 * by the lowercased caption of each OptionInstance, falling back to the field name, and are read
 * or written through the first method whose signature fits. Errors are caught and dropped
 * throughout.
 */
package com.brilarel.simpleoptimizer.client;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.profile.QualityProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class ClientReflection {
    /**
     * Cached after the first successful lookup; volatile so readers see the published references,
     * while initialize is synchronized so only one thread performs the search.
     */
    private static volatile Object minecraft;
    private static volatile Object options;
    private static volatile Object font;

    private ClientReflection() {
    }

    static synchronized boolean initialize() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            // Takes the first static no-arg method that returns a Minecraft and yields a non-null
            // result.
            if (minecraft == null) {
                for (Method method : allMethods(minecraftClass)) {
                    if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
                    if (method.getReturnType() != minecraftClass) continue;
                    method.setAccessible(true);
                    minecraft = method.invoke(null);
                    if (minecraft != null) break;
                }
            }
            if (minecraft == null) return false;
            if (options == null) {
                Class<?> optionsClass = Class.forName("net.minecraft.client.Options");
                options = findFieldValueByType(minecraft, optionsClass);
            }
            if (font == null) {
                Class<?> fontClass = Class.forName("net.minecraft.client.gui.Font");
                font = findFieldValueByType(minecraft, fontClass);
            }
            // Success requires only options; a missing font merely disables text drawing and makes
            // textWidth fall back to its estimate.
            return options != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static int applyProfile(QualityProfile profile) {
        // Returns how many options were actually written, not how many matched.
        if (!initialize() || options == null) return 0;
        int changed = 0;
        Class<?> optionInstanceClass;
        try {
            optionInstanceClass = Class.forName("net.minecraft.client.OptionInstance");
            for (Field field : allFields(options.getClass())) {
                if (Modifier.isStatic(field.getModifiers()) || !optionInstanceClass.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object option = field.get(options);
                if (option == null) continue;
                String key = optionKey(option, field);
                Object target = null;
                // Checks run in order and the first match wins, so a caption containing several
                // needles gets the earlier target; enum options take the constant at the profile's
                // ordinal, clamped to that enum's range.
                if (containsAny(key, "renderdistance", "render_distance")) target = profile.renderDistance();
                else if (containsAny(key, "simulationdistance", "simulation_distance")) target = profile.simulationDistance();
                else if (containsAny(key, "mipmap")) target = profile.mipmapLevels();
                else if (containsAny(key, "biomeblend", "biome_blend")) target = profile.biomeBlendRadius();
                else if (containsAny(key, "entitydistance", "entity_distance")) target = profile.entityDistanceScale();
                else if (containsAny(key, "graphics")) target = enumByOrdinal(currentValue(option), profile.graphicsOrdinal());
                else if (containsAny(key, "particles")) target = enumByOrdinal(currentValue(option), profile.particlesOrdinal());
                else if (containsAny(key, "cloud")) target = enumByOrdinal(currentValue(option), profile.cloudsOrdinal());
                else if (containsAny(key, "entityshadows", "entity_shadows")) target = profile.entityShadows();
                else if (containsAny(key, "bobview", "bob_view", "viewbobbing")) target = profile.bobView();
                // A failed write does not stop the loop; that option is simply not counted.
                if (target != null && setOption(option, target)) changed++;
            }
        } catch (Throwable error) {
            SimpleOptimizer.LOGGER.fine("Could not apply all client quality options: " + error);
        }
        return changed;
    }

    static boolean setRenderDistance(int distance) {
        Object option = findOption("renderdistance", "render_distance");
        return option != null && setOption(option, distance);
    }

    static int getRenderDistance() {
        Object option = findOption("renderdistance", "render_distance");
        Object value = currentValue(option);
        // Returns -1 when the option or its value cannot be read or the value is not numeric.
        return value instanceof Number number ? number.intValue() : -1;
    }

    static Object currentClientLevel() {
        if (!initialize() || minecraft == null) return null;
        try {
            Class<?> clientLevelClass = Class.forName("net.minecraft.client.multiplayer.ClientLevel");
            // The level is the first non-null ClientLevel field of the Minecraft object, so this
            // returns null when no world is loaded.
            return findFieldValueByType(minecraft, clientLevelClass);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static int loadedClientChunks() {
        Object level = currentClientLevel();
        if (level == null) return -1;
        try {
            Class<?> chunkSourceClass = Class.forName("net.minecraft.client.multiplayer.ClientChunkCache");
            Object chunkSource = null;
            // The chunk cache is obtained by calling the first no-arg instance method that returns
            // a ClientChunkCache.
            for (Method method : allMethods(level.getClass())) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
                if (!chunkSourceClass.isAssignableFrom(method.getReturnType())) continue;
                method.setAccessible(true);
                chunkSource = method.invoke(level);
                if (chunkSource != null) break;
            }
            if (chunkSource == null) return -1;

            // Takes the first no-arg int method, other than those declared on Object, whose result
            // lies in 0 to 99999 as the loaded chunk count; methods that throw or return
            // out-of-range values are skipped.
            for (Method method : allMethods(chunkSource.getClass())) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
                if (method.getReturnType() != int.class || method.getDeclaringClass() == Object.class) continue;
                try {
                    method.setAccessible(true);
                    int value = ((Number) method.invoke(chunkSource)).intValue();
                    if (value >= 0 && value < 100000) return value;
                } catch (Throwable ignored) {
                }
            }
            return -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static int[] guiSize(Object event) {
        Object guiGraphics = guiGraphics(event);
        // Without a graphics object the fixed fallback size is returned.
        if (guiGraphics == null) return new int[]{854, 480};
        List<Integer> values = new ArrayList<>();
        for (Method method : allMethods(guiGraphics.getClass())) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.getReturnType() != int.class) continue;
            if (method.getDeclaringClass() == Object.class) continue;
            try {
                method.setAccessible(true);
                int value = ((Number) method.invoke(guiGraphics)).intValue();
                // Collects distinct plausible dimensions between 100 and 10000 from every no-arg
                // int method on the graphics object.
                if (value >= 100 && value <= 10000 && !values.contains(value)) values.add(value);
            } catch (Throwable ignored) {
            }
        }
        // Example: collected values 120, 480 and 854 sort ascending, the two largest give h 480
        // and w 854, and the result is {854, 480}; fewer than two values falls back to the fixed
        // size.
        if (values.size() >= 2) {
            Collections.sort(values);
            int h = values.get(values.size() - 2);
            int w = values.get(values.size() - 1);
            if (h > w) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            return new int[]{w, h};
        }
        return new int[]{854, 480};
    }

    static int textWidth(String text) {
        // Without a font the width is estimated at six pixels per character, and null text always
        // measures 0.
        if (!initialize() || font == null || text == null) return text == null ? 0 : text.length() * 6;
        for (Method method : allMethods(font.getClass())) {
            Class<?>[] p = method.getParameterTypes();
            // Uses the first instance method taking one String and returning int.
            if (Modifier.isStatic(method.getModifiers()) || p.length != 1 || p[0] != String.class || method.getReturnType() != int.class) continue;
            try {
                method.setAccessible(true);
                return ((Number) method.invoke(font, text)).intValue();
            } catch (Throwable ignored) {
            }
        }
        return text.length() * 6;
    }

    static boolean drawText(Object event, String text, int x, int y, int color) {
        if (!initialize() || font == null || event == null) return false;
        try {
            Object guiGraphics = guiGraphics(event);
            if (guiGraphics == null) return false;
            Class<?> fontClass = font.getClass();
            for (Method method : allMethods(guiGraphics.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                // Matches a five-argument method taking a font, the String and three ints for x, y
                // and color, and calls the first match; its return value is ignored.
                if (p.length != 5) continue;
                if (!p[0].isAssignableFrom(fontClass)) continue;
                if (p[1] != String.class || p[2] != int.class || p[3] != int.class || p[4] != int.class) continue;
                method.setAccessible(true);
                method.invoke(guiGraphics, font, text, x, y, color);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Finds the GuiGraphics by comparing the return type's name, so no class has to be loaded for
     * the lookup.
     */
    private static Object guiGraphics(Object event) {
        if (event == null) return null;
        try {
            for (Method method : allMethods(event.getClass())) {
                if (method.getParameterCount() != 0) continue;
                String returnName = method.getReturnType().getName();
                if (!returnName.equals("net.minecraft.client.gui.GuiGraphics")) continue;
                method.setAccessible(true);
                return method.invoke(event);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the first non-null OptionInstance field whose key contains any of the needles.
     */
    private static Object findOption(String... needles) {
        if (!initialize() || options == null) return null;
        try {
            Class<?> optionInstanceClass = Class.forName("net.minecraft.client.OptionInstance");
            for (Field field : allFields(options.getClass())) {
                if (Modifier.isStatic(field.getModifiers()) || !optionInstanceClass.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object option = field.get(options);
                if (option == null) continue;
                String key = optionKey(option, field);
                if (containsAny(key, needles)) return option;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The caption is preferred, and the field name is used only when the caption comes back empty.
     */
    private static String optionKey(Object option, Field field) {
        String caption = optionCaption(option).toLowerCase(Locale.ROOT);
        if (caption.isEmpty() && field != null) caption = field.getName().toLowerCase(Locale.ROOT);
        return caption;
    }

    /**
     * Tries no-arg methods returning a Component first, then Component fields, and uses the string
     * form of the first non-null one; empty when neither yields a value or an error occurs.
     */
    private static String optionCaption(Object option) {
        if (option == null) return "";
        try {
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            for (Method method : allMethods(option.getClass())) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
                if (!componentClass.isAssignableFrom(method.getReturnType())) continue;
                method.setAccessible(true);
                Object value = method.invoke(option);
                if (value != null) return String.valueOf(value);
            }
            for (Field field : allFields(option.getClass())) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (componentClass.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(option);
                    if (value != null) return String.valueOf(value);
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Reads through the first no-arg instance method declared to return Object, skipping any that
     * throw.
     */
    private static Object currentValue(Object option) {
        if (option == null) return null;
        for (Method method : allMethods(option.getClass())) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0 && method.getReturnType() == Object.class) {
                try {
                    method.setAccessible(true);
                    return method.invoke(option);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Writes through the first void one-argument instance method whose parameter accepts the
     * value, boxing primitive parameter types via wrap; a method that throws is skipped and the
     * next is tried, and false means none accepted.
     */
    private static boolean setOption(Object option, Object value) {
        if (option == null || value == null) return false;
        for (Method method : allMethods(option.getClass())) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || method.getReturnType() != void.class) continue;
            Class<?> type = method.getParameterTypes()[0];
            if (type != Object.class && !wrap(type).isInstance(value)) continue;
            try {
                method.setAccessible(true);
                method.invoke(option, value);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static Object enumByOrdinal(Object current, int ordinal) {
        if (current == null || !current.getClass().isEnum()) return null;
        Object[] constants = current.getClass().getEnumConstants();
        if (constants == null || constants.length == 0) return null;
        // Example: with three constants an ordinal of 5 gives index 2, and -1 gives index 0.
        int clamped = Math.max(0, Math.min(constants.length - 1, ordinal));
        return constants[clamped];
    }

    private static Object findFieldValueByType(Object owner, Class<?> type) throws IllegalAccessException {
        for (Field field : allFields(owner.getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value != null) return value;
        }
        return null;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Other primitives such as short or byte stay primitive, so isInstance is false for them and
     * setOption skips such setters.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == long.class) return Long.class;
        return type;
    }

    /**
     * Public methods, including inherited ones, come first, then the declared methods of each
     * class up the superclass chain; contains uses Method equality, so an override and the method
     * it overrides both appear. Lookups take the first match, so this order decides which method
     * is used.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) methods.add(method);
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!methods.contains(method)) methods.add(method);
            }
            current = current.getSuperclass();
        }
        return methods;
    }

    /**
     * Collects the declared fields of every class up the superclass chain, subclass first and
     * including private ones; interface fields are not included.
     */
    private static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = type;
        while (current != null) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
            current = current.getSuperclass();
        }
        return fields;
    }
}
