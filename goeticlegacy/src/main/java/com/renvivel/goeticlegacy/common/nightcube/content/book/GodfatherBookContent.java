/*
 * Registers the godfather book as a BOOK-slot night cube entry whose tooltip is a title plus one
 * line. register hands the shared INSTANCE to NightCubeContentHandler. matches and getItemId use
 * ModItems.GODFATHER_BOOK, while getContentId returns GodfatherBookEffects.CORRECTION instead of
 * the item id the interface default would give.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.book.GodfatherBookEffects;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class GodfatherBookContent implements INightCubeContent {

    public static final GodfatherBookContent INSTANCE = new GodfatherBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return GodfatherBookEffects.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.GODFATHER_BOOK.getId();
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Delegates to the stack's m_150930_ check against the item ModItems.GODFATHER_BOOK holds,
        // so no tag data takes part in matching.
        return stack.m_150930_(ModItems.GODFATHER_BOOK.get());
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        // The single body line goes through BookScrollTooltipText.line.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.godfather_book.title"),
                BookScrollTooltipText.line("nightcube.copy.godfather.1")
        );
    }
}
