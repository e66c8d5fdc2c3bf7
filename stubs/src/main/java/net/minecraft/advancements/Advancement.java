// Stand-in for net.minecraft.advancements.Advancement (host/library type; only what the mod uses).
package net.minecraft.advancements;

public class Advancement {
}
