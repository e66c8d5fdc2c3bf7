/*
 * Registers the Patriarch book as Night Cube content. register() passes the shared INSTANCE to
 * NightCubeContentHandler, and matches and getItemId both use the ModItems.PATRIARCH_BOOK holder.
 * The BOOK-slot tooltip carries a title and two copy lines, and the content id is taken from
 * PatriarchBookEffects.CORRECTION, a constant separate from the item id.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.book.PatriarchBookEffects;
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
     * Comes from PatriarchBookEffects and does not depend on the item id below, so a change to the
     * item's registered name leaves this id unchanged.
     */
    @Override public ResourceLocation getContentId() { return PatriarchBookEffects.CORRECTION; }
    @Override public ResourceLocation getItemId() { return ModItems.PATRIARCH_BOOK.getId(); }
    @Override public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.PATRIARCH_BOOK.get());
    }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
            Component.m_237115_("nightcube.book.patriarch_book.title"),
            Component.m_237115_("nightcube.copy.patriarch.1"),
            Component.m_237115_("nightcube.copy.patriarch.2"));
    }
}
