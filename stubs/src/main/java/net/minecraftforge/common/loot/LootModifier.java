// Stand-in for net.minecraftforge.common.loot.LootModifier (host/library type; only what the mod uses).
package net.minecraftforge.common.loot;

public class LootModifier {
}
