// Stand-in for net.minecraft.client.color.item.ItemColors (host/library type; only what the mod uses).
package net.minecraft.client.color.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Tint colours of items, from the colour functions registered per item (-1 when none). */
public class ItemColors {
    private final Map<Item, ItemColor> colors = new ConcurrentHashMap<>();

    public void m_92689_(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) {
            colors.put(item.m_5456_(), color);
        }
    }

    public int m_92676_(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.m_41720_());
        return color == null ? -1 : color.m_92671_(stack, tintIndex);
    }

    @FunctionalInterface
    public interface ItemColor {
        int m_92671_(ItemStack stack, int tintIndex);
    }
}
