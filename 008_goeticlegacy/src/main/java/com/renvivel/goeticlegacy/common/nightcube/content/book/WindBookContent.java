/*
 * Registers the wind book as a BOOK-slot night cube entry whose contribution is a title and four
 * tooltip lines. The static INSTANCE is what register hands to NightCubeContentHandler. matches
 * and getItemId both resolve through ModItems.WIND_BOOK, and getContentId returns the fixed
 * goeticlegacy:wind_book location.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class WindBookContent implements INightCubeContent {

    public static final WindBookContent INSTANCE = new WindBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "wind_book"
    );

    @Override
    public ResourceLocation getContentId() {
        return ITEM_ID;
    }

    /**
     * Delegates to the stack's m_150930_ check against the item held by ModItems.WIND_BOOK, so the
     * registry entry must already be resolved when this runs.
     */
    @Override
    public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.WIND_BOOK.get());
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.WIND_BOOK.getId();
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.wind_book.title"),
                Component.m_237115_("nightcube.copy.wind.1"),
                BookScrollTooltipText.line("nightcube.copy.wind.2"),
                Component.m_237115_("nightcube.copy.wind.3"),
                Component.m_237115_("nightcube.copy.wind.4")
        );
    }
}
