// Stand-in for net.minecraft.world.item.ItemStack (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class ItemStack {
    public static class TooltipPart {
    }
}
