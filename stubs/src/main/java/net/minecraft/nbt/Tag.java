// Stand-in for net.minecraft.nbt.Tag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public interface Tag {
}
