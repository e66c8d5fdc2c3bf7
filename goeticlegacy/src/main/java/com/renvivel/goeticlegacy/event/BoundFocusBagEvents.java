/*
 * Listens for right-click-with-item events and unloads a Bound Focus Bag from the held wand once a
 * chain of guards passes. Each guard returns early, so the unload call runs only when every
 * earlier check holds.
 */
package com.renvivel.goeticlegacy.event;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation lets Forge register the static handler below on the event bus, so it needs no
 * manual registration.
 */
@Mod.EventBusSubscriber
public class BoundFocusBagEvents {
    /**
     * Shift-right-click with a wand in hand to unload the Bound Focus Bag
     * currently loaded into it.
     *
     * @param event the right-click event
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        if (!event.getEntity().m_6144_()) {
            return;
        }
        ItemStack held = event.getItemStack();
        // An empty stack or a non-IWand item stops here, before SoulUsingItemHandler.get reads the
        // stack.
        if (held.m_41619_() || !(held.m_41720_() instanceof IWand)) {
            return;
        }
        SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(held);
        ItemStack focusStack = wandHandler.getStackInSlot(0);
        // Only slot 0 of the wand's handler is checked; an empty slot or any other item leaves the
        // event alone.
        if (focusStack.m_41619_() || !(focusStack.m_41720_() instanceof BoundFocusBagItem)) {
            return;
        }
        // Receives the wand stack rather than the focus stack found above.
        BoundFocusBagItem.unloadFromWand(event.getEntity(), held);
    }
}
