// Stand-in for net.minecraft.tags.BlockTags (host/library type; only what the mod uses).
package net.minecraft.tags;

public class BlockTags {
}
