// Stand-in for net.minecraft.world.level.storage.loot.LootContext (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
