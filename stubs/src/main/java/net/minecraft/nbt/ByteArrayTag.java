// Stand-in for net.minecraft.nbt.ByteArrayTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class ByteArrayTag {
}
