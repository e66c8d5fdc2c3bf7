// Stand-in for net.minecraft.world.item.enchantment.Enchantment (host/library type; only what the mod uses).
package net.minecraft.world.item.enchantment;

public class Enchantment {
    public static class Rarity {
    }
}
