// Stand-in for net.minecraft.world.item.TridentItem (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class TridentItem {
}
