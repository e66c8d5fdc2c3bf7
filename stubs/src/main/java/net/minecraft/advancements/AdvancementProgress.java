// Stand-in for net.minecraft.advancements.AdvancementProgress (host/library type; only what the mod uses).
package net.minecraft.advancements;

public class AdvancementProgress {
}
