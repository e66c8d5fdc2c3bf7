// Stand-in for net.minecraft.advancements.CriterionProgress (host/library type; only what the mod uses).
package net.minecraft.advancements;

public class CriterionProgress {
}
