// Stand-in for net.minecraft.world.level.storage.loot.predicates.LootItemConditionType (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemConditionType {
}
