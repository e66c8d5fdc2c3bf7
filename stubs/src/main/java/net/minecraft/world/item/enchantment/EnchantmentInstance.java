// Stand-in for net.minecraft.world.item.enchantment.EnchantmentInstance (host/library type; only what the mod uses).
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
