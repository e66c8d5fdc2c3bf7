// Stand-in for net.minecraft.world.item.enchantment.Enchantments (host/library type; only what the mod uses).
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
