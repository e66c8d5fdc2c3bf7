// Stand-in for net.minecraft.world.level.storage.loot.functions.LootItemFunction (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunction {
}
