/*
 * Registers the Wind book as Night Cube content in the BOOK slot, with a tooltip of a title and
 * four copy lines. matches and getItemId go through the ModItems.WIND_BOOK holder, and ITEM_ID,
 * built by hand in the goeticlegacy namespace, is returned only as the content id.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Content implementation for Wind Book item.
 */
public class WindBookContent implements INightCubeContent {

    public static final WindBookContent INSTANCE = new WindBookContent();

    /**
     * Only getContentId reads this field; if the item's registered name changes, the content id
     * and the item id will no longer agree.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wind_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public ResourceLocation getContentId() { return ITEM_ID; }

    @Override
    public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.WIND_BOOK.get());
    }

    @Override public ResourceLocation getItemId() { return ModItems.WIND_BOOK.getId(); }

    @Override
    public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.wind_book.title"),
                Component.m_237115_("nightcube.copy.wind.1"),
                Component.m_237115_("nightcube.copy.wind.2"),
                Component.m_237115_("nightcube.copy.wind.3"),
                Component.m_237115_("nightcube.copy.wind.4"));
    }
}
