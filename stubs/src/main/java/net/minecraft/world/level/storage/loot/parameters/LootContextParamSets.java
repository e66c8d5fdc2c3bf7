// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
