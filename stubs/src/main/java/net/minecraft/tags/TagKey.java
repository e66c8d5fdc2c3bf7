// Stand-in for net.minecraft.tags.TagKey (host/library type; only what the mod uses).
package net.minecraft.tags;

public class TagKey<T> {
}
