// Stand-in for net.minecraft.tags.FluidTags (host/library type; only what the mod uses).
package net.minecraft.tags;

public class FluidTags {
}
