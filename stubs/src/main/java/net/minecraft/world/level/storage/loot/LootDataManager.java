// Stand-in for net.minecraft.world.level.storage.loot.LootDataManager (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class LootDataManager {
}
