// Stand-in for net.minecraft.resources.ResourceLocation (host/library type; only what the mod uses).
package net.minecraft.resources;

public class ResourceLocation {
}
