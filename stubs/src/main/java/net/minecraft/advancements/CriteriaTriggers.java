// Stand-in for net.minecraft.advancements.CriteriaTriggers (host/library type; only what the mod uses).
package net.minecraft.advancements;

public class CriteriaTriggers {
}
