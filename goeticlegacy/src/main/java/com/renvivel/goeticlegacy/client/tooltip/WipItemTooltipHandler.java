/*
 * Strips blank lines from the client tooltips of RHONGOMYNAID and SOUL_PHYLACTERY stacks and
 * leaves every other item's tooltip unchanged.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class WipItemTooltipHandler {
    private WipItemTooltipHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Any other item returns before the list is touched; for the two matched items the tooltip
        // list is edited in place, so every handler that runs later sees the shorter list.
        if (!stack.m_150930_(ModItems.RHONGOMYNAID.get())
                && !stack.m_150930_(ModItems.SOUL_PHYLACTERY.get())) return;

        // Runs at lowest priority so blank lines added by other handlers are stripped too.
        event.getToolTip().removeIf(line -> line.getString().isBlank());
    }
}
