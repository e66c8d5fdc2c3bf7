// Stand-in for net.minecraft.world.item.Item (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
}
