// Stand-in for net.minecraftforge.common.TierSortingRegistry (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class TierSortingRegistry {
}
