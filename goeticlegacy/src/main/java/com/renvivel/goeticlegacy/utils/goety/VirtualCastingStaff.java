package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;

import net.minecraft.world.item.ItemStack;

/**
 * Helpers for working with Goety's virtual casting staff: wraps a spell-focus item into
 * a dark wand by placing the focus into the wand's first slot.
 */
public final class VirtualCastingStaff {

    private VirtualCastingStaff() {
    }

    /**
     * Create a dark wand holding the given spell-focus item in its first slot.
     * If the given stack is null or empty, the wand is returned without a focus.
     *
     * @param focus the focus item to put into the wand
     * @return a dark wand whose first slot holds {@code focus}
     */
    public static ItemStack create(ItemStack focus) {
        // Each call builds a new wand, so no state is shared between results.
        ItemStack staff = new ItemStack(ModItems.DARK_WAND.get());
        if (focus != null && !focus.m_41619_()) {
            // The focus is written into the handler of this new wand only, in slot 0.
            SoulUsingItemHandler.get(staff).setStackInSlot(0, focus);
        }
        return staff;
    }

    /**
     * Whether the stack is a wand or staff (Goety's IWand, as the wand mixins tell a staff).
     */
    public static boolean supports(ItemStack staff) {
        return staff.m_41720_() instanceof IWand;
    }
}
