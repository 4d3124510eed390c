// Stand-in for the game's NBT compound, held as its text and equal by it (Minecraft cannot be had
// here; see README).
package net.minecraft.nbt;

public final class CompoundTag {
    private final String text;

    public CompoundTag(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
