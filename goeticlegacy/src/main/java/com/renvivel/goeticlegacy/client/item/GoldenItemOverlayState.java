/*
 * Decides whether a stack gets the night-correction overlay. Lantern soul carriers are checked by
 * the vessel id taken from the stack, and all other items by their registry key, both through the
 * tooltip correction state.
 */
package com.renvivel.goeticlegacy.client.item;

import com.renvivel.goeticlegacy.client.tooltip.TooltipCorrectionState;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Whether an item shows the night correction, as decided by the tooltip correction state. */
final class GoldenItemOverlayState {
    private GoldenItemOverlayState() {}

    static boolean hasNightCorrection(ItemStack stack) {
        return LanternSoulCarrierPolicy.isSoulCarrier(stack)
                ? TooltipCorrectionState.lanternCorrected(
                        LanternSoulData.vesselId(stack.m_41783_()))
                : TooltipCorrectionState.active(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }
}
