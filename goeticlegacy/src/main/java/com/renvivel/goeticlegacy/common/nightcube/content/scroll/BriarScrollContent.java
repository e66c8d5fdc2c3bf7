/*
 * Describes the briar scroll as Night Cube content. It supplies a content id taken from
 * BriarScrollItem.CORRECTION, a separate item id used to recognise stacks, the SCROLL slot type,
 * and four book-style lines for the tooltip. register() passes the shared INSTANCE to
 * NightCubeContentHandler, which is how the handler learns of it. Every other method answers
 * queries on that instance and keeps no state.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.curios.scroll.BriarScrollItem;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BriarScrollContent implements INightCubeContent {
    public static final BriarScrollContent INSTANCE = new BriarScrollContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return BriarScrollItem.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "briar_scrow");
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The && skips the registry lookup when m_41619_ is true. Calling equals on the item id
        // means a null key from getKey yields false instead of throwing.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.briar_scrow"),
                BookScrollTooltipText.line("nightcube.copy.briar.1"),
                BookScrollTooltipText.line("nightcube.copy.briar.2"),
                BookScrollTooltipText.line("nightcube.copy.briar.3"),
                BookScrollTooltipText.line("nightcube.copy.briar.4"));
    }
}
