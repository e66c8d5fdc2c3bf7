/*
 * Registers the spider specimen book as a BOOK-slot night cube entry that contributes only a title
 * and three text lines to the tooltip. It identifies the item by its registry key rather than
 * through ModItems. It leaves getContentId at the interface default, so the content id and the
 * item id are both goeticlegacy:spider_specimen_book.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class SpiderSpecimenBookContent implements INightCubeContent {

    public static final SpiderSpecimenBookContent INSTANCE = new SpiderSpecimenBookContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "spider_specimen_book"
    );

    @Override
    public boolean matches(ItemStack stack) {
        // Looks up the stack's item key in the Forge item registry; a null key gives false before
        // equals is reached.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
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
    public void appendTooltip(Player player, ItemStack core, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.spider_specimen_book.title"),
                BookScrollTooltipText.line("nightcube.copy.spider.1"),
                BookScrollTooltipText.line("nightcube.copy.spider.2"),
                BookScrollTooltipText.line("nightcube.copy.spider.3")
        );
    }
}
