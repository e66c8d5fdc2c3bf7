// Stand-in for net.minecraftforge.common.loot.IGlobalLootModifier (host/library type; only what the mod uses).
package net.minecraftforge.common.loot;

public class IGlobalLootModifier {
}
