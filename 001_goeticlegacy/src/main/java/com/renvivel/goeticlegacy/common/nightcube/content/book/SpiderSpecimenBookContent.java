/*
 * Registers the Spider Specimen book as Night Cube content by registry key alone. matches looks up
 * the stack's item in the Forge item registry and compares it with the goeticlegacy
 * spider_specimen_book location, and getItemId reports that same location. The BOOK-slot tooltip
 * lists a title and three copy lines.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Content implementation for Spider Specimen Book item.
 */
public class SpiderSpecimenBookContent implements INightCubeContent {

    public static final SpiderSpecimenBookContent INSTANCE = new SpiderSpecimenBookContent();

    /**
     * Only getItemId reads this field; matches rebuilds an equal location instead, so a change to
     * the path has to be made in both places.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spider_specimen_book");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item missing from the registry gives a null key, which returns false before equals is
        // reached.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spider_specimen_book"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.spider_specimen_book.title"),
                Component.m_237115_("nightcube.copy.spider.1"),
                Component.m_237115_("nightcube.copy.spider.2"),
                Component.m_237115_("nightcube.copy.spider.3"));
    }
}
