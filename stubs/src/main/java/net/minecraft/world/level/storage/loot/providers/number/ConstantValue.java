// Stand-in for net.minecraft.world.level.storage.loot.providers.number.ConstantValue (host/library type; only what the mod uses).
package net.minecraft.world.level.storage.loot.providers.number;

public class ConstantValue {
}
