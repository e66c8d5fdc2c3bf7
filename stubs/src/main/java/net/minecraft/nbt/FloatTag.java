// Stand-in for net.minecraft.nbt.FloatTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class FloatTag {
}
