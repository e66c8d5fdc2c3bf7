// Stand-in for auviotre.enigmatic.addon.contents.items.ViolenceScroll (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ViolenceScroll extends Item {
    public ViolenceScroll(Item.Properties properties) {
        super(properties);
    }

    public static class Helper {
        private static final String DURABILITY_TAG = "ScrollDurability";

        /** Adds to the durability kept in the scroll's tag. */
        public static void addDurability(ItemStack stack, int amount) {
            if (stack.m_41619_()) return;
            CompoundTag tag = stack.m_41784_();
            tag.m_128405_(DURABILITY_TAG, tag.m_128451_(DURABILITY_TAG) + amount);
        }
    }
}
