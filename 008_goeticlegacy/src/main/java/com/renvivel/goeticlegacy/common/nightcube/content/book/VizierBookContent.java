/*
 * Adds the vizier book to the night cube as a BOOK-slot entry with a two-line tooltip and no other
 * behaviour. register passes the single INSTANCE to NightCubeContentHandler. Matching and the
 * reported item id come from ModItems.VIZIER_BOOK, while getContentId returns the separately built
 * goeticlegacy:vizier_book location instead of the registry entry's id.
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

public class VizierBookContent implements INightCubeContent {

    public static final VizierBookContent INSTANCE = new VizierBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "vizier_book"
    );

    /**
     * Overrides the interface default, which would return getItemId, so the content id stays fixed
     * even though the item id is taken from the registry object.
     */
    @Override
    public ResourceLocation getContentId() {
        return ITEM_ID;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.VIZIER_BOOK.get());
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.VIZIER_BOOK.getId();
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        // Every line is tagged with the BOOK slot, matching getSlotType.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.vizier_book.title"),
                BookScrollTooltipText.line("nightcube.copy.vizier_book.1"),
                BookScrollTooltipText.line("nightcube.copy.vizier_book.2")
        );
    }
}
