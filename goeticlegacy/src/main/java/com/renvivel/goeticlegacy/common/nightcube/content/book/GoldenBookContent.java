/*
 * Describes the golden book as night cube content, filed in the BOOK tooltip slot. Its content id
 * is the shared GoldenBookLuck.CORRECTION value, and its item id comes from the registered
 * GOLDEN_LIBRARY item. It matches stacks by comparing them against that registered item rather
 * than by registry key. Its tooltip is a title line plus book correction text.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookLuck;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class GoldenBookContent implements INightCubeContent {
    /**
     * Each call registers a fresh instance, unlike the scroll content, which reuses one static
     * instance.
     */
    public static void register() {
        NightCubeContentHandler.register(new GoldenBookContent());
    }

    @Override
    public ResourceLocation getContentId() {
        return GoldenBookLuck.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        return ModItems.GOLDEN_LIBRARY.getId();
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Resolves the registered item through get() at call time, so this can only run once item
        // registration has completed.
        return stack.m_150930_(ModItems.GOLDEN_LIBRARY.get());
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The title and the correction text go into the BOOK slot together; the correction text's
        // first flag reflects whether the viewer is a ServerPlayer.
        tooltip.add(
            getSlotType(),
            Component.m_237115_("item.goeticlegacy.golden_book"),
                BookScrollTooltipText.goldenBookCorrection(player instanceof ServerPlayer, true)
        );
    }
}
