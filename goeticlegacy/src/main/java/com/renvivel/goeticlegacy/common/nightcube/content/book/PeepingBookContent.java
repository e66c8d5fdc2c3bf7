/*
 * Registers the Peeping book as Night Cube content. register() hands the shared INSTANCE to
 * NightCubeContentHandler, and matches and getItemId both rely on the ModItems.PEEPING_BOOK
 * holder. The tooltip adds a single BOOK group, and the content id comes from
 * PeepingBookEffects.CORRECTION rather than from the item.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.book.PeepingBookEffects;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PeepingBookContent implements INightCubeContent {
    public static final PeepingBookContent INSTANCE = new PeepingBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public ResourceLocation getContentId() { return PeepingBookEffects.CORRECTION; }
    @Override public ResourceLocation getItemId() { return ModItems.PEEPING_BOOK.getId(); }
    @Override public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.PEEPING_BOOK.get());
    }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The group holds a title key and a single copy key, each passed as a key string to
        // m_237115_.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
            Component.m_237115_("nightcube.book.peeping_book.title"),
            Component.m_237115_("nightcube.copy.peeping.1"));
    }
}
