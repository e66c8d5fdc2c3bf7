/*
 * Registers a single shared Night Cube content for the rampaging scroll item. Apart from slot
 * matching, its only behaviour is a two-line tooltip under SCROLL. This class overrides no damage
 * or attribute callbacks.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class RampagingScrollContent implements INightCubeContent {
    public static final RampagingScrollContent INSTANCE = new RampagingScrollContent();
    /**
     * This field is private, so other code can reach the content id only through getContentId.
     */
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "rampaging_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    public ResourceLocation getContentId() {
        return ID;
    }

    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "rampaging_scrow");
    }

    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    public boolean matches(ItemStack itemStack) {
        // Matching compares the item registry key with getItemId, not with ID. The m_41619_ check
        // runs first, and a null key yields false.
        return !itemStack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(itemStack.m_41720_()));
    }

    public void appendTooltip(Player player, ItemStack itemStack, NightCubeTooltip nightCubeTooltip) {
        // The title and both copy lines go into a single add call, so they stay grouped in the
        // order given.
        nightCubeTooltip.add(NightCubeTooltip.SlotType.SCROLL, Component.m_237115_("item.goeticlegacy.rampaging_scrow"), BookScrollTooltipText.line("nightcube.copy.rampaging.1"), BookScrollTooltipText.line("nightcube.copy.rampaging.2"));
    }
}
