// Stand-in for Forge's net.minecraftforge.client.event.RegisterColorHandlersEvent (host type; records item tint handlers).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class RegisterColorHandlersEvent extends Event {
    /** The tint of one layer of an item (the game's ItemColor). */
    @FunctionalInterface
    public interface ItemColor {
        int getColor(ItemStack stack, int tintIndex);
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item, itemColor);
            }
        }

        /** Host: the tint handlers registered, by item. */
        public Map<ItemLike, ItemColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
