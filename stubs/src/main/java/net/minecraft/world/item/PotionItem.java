// Stand-in for net.minecraft.world.item.PotionItem (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class PotionItem {
}
