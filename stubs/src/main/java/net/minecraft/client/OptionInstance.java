// Stand-in for one of the game's video options, captioned with its translation key (Minecraft
// cannot be had here; see README).
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final Component caption;
    private T value;

    public OptionInstance(String captionKey, T value) {
        this.caption = Component.literal(captionKey);
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}
