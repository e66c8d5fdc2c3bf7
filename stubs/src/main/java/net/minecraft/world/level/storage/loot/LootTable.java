// Stand-in for net.minecraft.world.level.storage.loot.LootTable (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
