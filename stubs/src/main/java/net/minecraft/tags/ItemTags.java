// Stand-in for net.minecraft.tags.ItemTags (host/library type; only what the mod uses).
package net.minecraft.tags;

public class ItemTags {
}
