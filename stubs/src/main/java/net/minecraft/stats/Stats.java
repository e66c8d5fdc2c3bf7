// Stand-in for net.minecraft.stats.Stats (host/library type; only what the mod uses).
package net.minecraft.stats;

public class Stats {
}
