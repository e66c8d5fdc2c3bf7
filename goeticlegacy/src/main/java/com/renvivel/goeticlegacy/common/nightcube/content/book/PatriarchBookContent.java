/*
 * Registers the patriarch book as a BOOK-slot night cube entry with a title and two body lines in
 * its tooltip. register passes the shared INSTANCE to NightCubeContentHandler. Matching and the
 * item id come from ModItems.PATRIARCH_BOOK, whereas the content id is
 * PatriarchBookEffects.CORRECTION, so the two ids are taken from different sources.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.book.PatriarchBookEffects;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PatriarchBookContent implements INightCubeContent {

    public static final PatriarchBookContent INSTANCE = new PatriarchBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * Overrides the interface default, which would otherwise return getItemId.
     */
    @Override
    public ResourceLocation getContentId() {
        return PatriarchBookEffects.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.PATRIARCH_BOOK.getId();
    }

    @Override
    public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.PATRIARCH_BOOK.get());
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        // Both body lines pass through BookScrollTooltipText.line under the BOOK slot.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.patriarch_book.title"),
                BookScrollTooltipText.line("nightcube.copy.patriarch.1"),
                BookScrollTooltipText.line("nightcube.copy.patriarch.2")
        );
    }
}
