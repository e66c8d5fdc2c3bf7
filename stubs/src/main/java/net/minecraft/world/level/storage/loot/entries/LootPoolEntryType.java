// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolEntryType (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolEntryType {
}
