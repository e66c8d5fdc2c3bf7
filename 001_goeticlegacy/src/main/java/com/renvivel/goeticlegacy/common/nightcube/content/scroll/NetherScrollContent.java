/*
 * Supplies the Nether Scroll entry for the NightCube scroll slot, offering matching and a tooltip
 * only. A single instance is registered with the handler. The content id nether_scroll differs
 * from the item id nether_scrow that stacks are matched against.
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
 * NightCube card backed by Nether Scroll.
 */
public final class NetherScrollContent implements INightCubeContent {

    public static final NetherScrollContent INSTANCE = new NetherScrollContent();

    private static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "nether_scroll");

    /**
     * Hands the handler the one shared INSTANCE.
     */
    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public ResourceLocation getContentId() { return ID; }
    @Override public ResourceLocation getItemId()    { return new ResourceLocation("goeticlegacy", "nether_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType()      { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack for which m_41619_ returns true never matches. Otherwise the item's registry key
        // must equal nether_scrow, and a null key compares unequal.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The title and three body lines are plain translation keys with no arguments.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("item.goeticlegacy.nether_scrow"),
            Component.m_237115_("nightcube.copy.nether.1"),
            Component.m_237115_("nightcube.copy.nether.2"),
            Component.m_237115_("nightcube.copy.nether.3"));
    }
}
