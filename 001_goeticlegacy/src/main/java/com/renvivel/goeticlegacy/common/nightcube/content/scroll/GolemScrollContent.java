/*
 * Supplies the Golem Scroll entry for the NightCube scroll slot, offering matching and a tooltip
 * only. A single instance is registered with the handler, and stacks match by item registry key.
 * The content id golem_scroll differs from the item id golem_scrow.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card backed by the Golem Scroll item.
 */
public final class GolemScrollContent implements INightCubeContent {

    public static final GolemScrollContent INSTANCE = new GolemScrollContent();

    private static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "golem_scroll");

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public ResourceLocation getContentId() { return ID; }
    @Override public ResourceLocation getItemId()    { return new ResourceLocation("goeticlegacy", "golem_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType()      { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack for which m_41619_ returns true never matches. Otherwise the item's registry key
        // must equal golem_scrow, and a null key compares unequal.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // All four lines are plain translation keys with no arguments, so the wording lives
        // entirely in the language entries.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("item.goeticlegacy.golem_scrow"),
            Component.m_237115_("nightcube.copy.golem.1"),
            Component.m_237115_("nightcube.copy.golem.2"),
            Component.m_237115_("nightcube.copy.golem.3"));
    }
}
