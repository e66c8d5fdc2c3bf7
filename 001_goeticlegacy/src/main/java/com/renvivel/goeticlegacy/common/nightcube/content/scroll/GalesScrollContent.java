/*
 * Describes Gale's Scroll as a NightCube scroll-slot entry. It registers one shared instance with
 * the handler, recognizes stacks by their item registry key, declares that a cursed wearer is
 * required, and writes a fixed tooltip. Its content id comes from GalesScrollItem.CORRECTION while
 * its item id is gales_scrow, so content lookups and item lookups use separate keys.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.curios.scroll.GalesScrollItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card backed by Gale's Scroll.
 *
 * <p>Its content id is shared with {@link GalesScrollItem#CORRECTION}.</p>
 */
public final class GalesScrollContent implements INightCubeContent {

    public static final GalesScrollContent INSTANCE = new GalesScrollContent();

    /**
     * Passes the single INSTANCE, so repeated calls hand the handler the same object.
     */
    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public ResourceLocation getContentId() { return GalesScrollItem.CORRECTION; }
    @Override public ResourceLocation getItemId()    { return new ResourceLocation("goeticlegacy", "gales_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType()      { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack for which m_41619_ returns true is rejected before any registry lookup.
        // Otherwise the item's registry key must equal getItemId, and a null key simply compares
        // unequal.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /**
     * Gale's Scroll only works for a cursed wearer.
     */
    @Override public boolean requireCursed() { return true; }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The "24" and "+200%" arguments are literals rather than config values, so they have to
        // be edited here if the scroll's numbers change.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("item.goeticlegacy.gales_scrow"),
            Component.m_237115_("nightcube.scrow.gales.correction_line.1"),
            Component.m_237110_("nightcube.scrow.gales.correction_line.2",
                Component.m_237113_("24").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("+200%").m_130940_(ChatFormatting.GOLD)));
    }
}
