// Stand-in for net.minecraft.nbt.LongArrayTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class LongArrayTag {
}
