// Stand-in for net.minecraftforge.common.ForgeSpawnEggItem (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class ForgeSpawnEggItem {
}
