/*
 * Registers a single shared Night Cube content for the transfix scroll item, matched by its item
 * registry key. The tooltip shows a title and one line under SCROLL. A second line appears only
 * when the enigmaticaddons mod is loaded.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class TransfixScrollContent implements INightCubeContent {
    public static final TransfixScrollContent INSTANCE = new TransfixScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "transfix_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    public ResourceLocation getContentId() {
        return ID;
    }

    public ResourceLocation getItemId() {
        // matches compares against this item key, not against ID. A fresh ResourceLocation is
        // built on each call.
        return new ResourceLocation("goeticlegacy", "transfix_scrow");
    }

    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    public boolean matches(ItemStack itemStack) {
        // Stacks that fail the m_41619_ check are rejected before any registry lookup.
        return !itemStack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(itemStack.m_41720_()));
    }

    public void appendTooltip(Player player, ItemStack itemStack, NightCubeTooltip nightCubeTooltip) {
        nightCubeTooltip.add(NightCubeTooltip.SlotType.SCROLL, Component.m_237115_("item.goeticlegacy.transfix_scrow"), BookScrollTooltipText.line("nightcube.copy.transfix.1"));
        // ModList is checked each time the tooltip is built, so the extra line follows the mods
        // present at runtime. It is added by a second add call, after the title group.
        if (ModList.get().isLoaded("enigmaticaddons")) {
            nightCubeTooltip.add(NightCubeTooltip.SlotType.SCROLL, BookScrollTooltipText.line("nightcube.copy.transfix.2"));
        }
    }
}
