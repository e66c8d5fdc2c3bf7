// Stand-in for net.minecraft.world.item.DyeableArmorItem (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class DyeableArmorItem {
}
