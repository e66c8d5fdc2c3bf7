// Stand-in for net.minecraft.nbt.TagParser (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class TagParser {
}
