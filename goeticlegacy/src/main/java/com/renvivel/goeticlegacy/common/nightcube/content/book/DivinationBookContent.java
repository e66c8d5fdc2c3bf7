/*
 * Registers the divination book as a BOOK-slot night cube entry that adds a title and five lines
 * to the tooltip. register gives the shared INSTANCE to NightCubeContentHandler. Matching and the
 * item id come from ModItems.DIVINATION_BOOK, but the content id is
 * DivinationBookEffects.CORRECTION. Anything keyed by content id therefore uses that location
 * rather than the item's registry id.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.book.DivinationBookEffects;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DivinationBookContent implements INightCubeContent {

    public static final DivinationBookContent INSTANCE = new DivinationBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * Overrides the interface default, which would return getItemId.
     */
    @Override
    public ResourceLocation getContentId() {
        return DivinationBookEffects.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.DIVINATION_BOOK.getId();
    }

    @Override
    public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.DIVINATION_BOOK.get());
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.divination_book.title"),
                Component.m_237115_("nightcube.copy.divination.1"),
                Component.m_237115_("nightcube.copy.divination.2"),
                Component.m_237115_("nightcube.copy.divination.3"),
                BookScrollTooltipText.line("nightcube.copy.divination.4"),
                Component.m_237115_("nightcube.copy.divination.5")
        );
    }
}
