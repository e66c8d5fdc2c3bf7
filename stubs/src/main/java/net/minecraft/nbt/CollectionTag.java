// Stand-in for net.minecraft.nbt.CollectionTag (host/library type; only what the mod uses).
package net.minecraft.nbt;

public class CollectionTag<T> {
}
