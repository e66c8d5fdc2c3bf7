// Stand-in for net.minecraft.world.level.storage.loot.LootDataType (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class LootDataType {
}
