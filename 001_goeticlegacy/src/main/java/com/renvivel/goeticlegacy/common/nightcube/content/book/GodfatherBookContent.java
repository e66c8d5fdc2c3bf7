/*
 * Describes the Godfather book as one Night Cube content entry. register() hands the shared
 * INSTANCE to NightCubeContentHandler, while matches and getItemId both use the
 * ModItems.GODFATHER_BOOK holder and getSlotType puts the book in the BOOK slot. Its content id
 * comes from GodfatherBookEffects.CORRECTION rather than from the item id, so the two can differ.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.book.GodfatherBookEffects;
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

    @Override public ResourceLocation getContentId() { return GodfatherBookEffects.CORRECTION; }
    @Override public ResourceLocation getItemId() { return ModItems.GODFATHER_BOOK.getId(); }
    @Override public boolean matches(ItemStack stack) {
        return stack.m_150930_(ModItems.GODFATHER_BOOK.get());
    }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Adds one BOOK-slot group made of a title key and a single copy key, each passed as a key
        // string to m_237115_.
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
            Component.m_237115_("nightcube.book.godfather_book.title"),
            Component.m_237115_("nightcube.copy.godfather.1"));
    }
}
