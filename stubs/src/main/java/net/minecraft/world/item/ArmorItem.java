// Stand-in for net.minecraft.world.item.ArmorItem (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class ArmorItem {
    public static class Type {
    }
}
