/*
 * Registers the Vizier book as Night Cube content with a BOOK slot and a tooltip of a title and
 * two copy lines. matches and getItemId both go through the ModItems.VIZIER_BOOK holder, while the
 * hand-built ITEM_ID serves only as the content id.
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
 * Content implementation for Vizier Book item.
 */
public class VizierBookContent implements INightCubeContent {

    public static final VizierBookContent INSTANCE = new VizierBookContent();

    /**
     * Only getContentId reads this field. It names the same path as the registered item but is
     * built apart from ModItems, so the content id and the item id stay equal only while the item
     * is registered as vizier_book.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "vizier_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public ResourceLocation getContentId() { return ITEM_ID; }

    @Override
    public boolean matches(ItemStack stack) {
        // Compares against the holder's item, not against ITEM_ID.
        return stack.m_150930_(ModItems.VIZIER_BOOK.get());
    }

    @Override public ResourceLocation getItemId() { return ModItems.VIZIER_BOOK.getId(); }

    @Override
    public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.vizier_book.title"),
                Component.m_237115_("nightcube.copy.vizier_book.1"),
                Component.m_237115_("nightcube.copy.vizier_book.2"));
    }
}
