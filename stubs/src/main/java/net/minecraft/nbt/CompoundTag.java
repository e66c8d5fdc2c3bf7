// Stand-in for net.minecraft.nbt.CompoundTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public interface CompoundTag {
}
