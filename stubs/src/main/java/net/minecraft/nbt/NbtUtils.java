// Stand-in for net.minecraft.nbt.NbtUtils (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class NbtUtils {
}
