/*
 * Provides the gales scroll's Night Cube entry. It supplies a content id from
 * GalesScrollItem.CORRECTION, the gales_scrow item id for stack matching, the SCROLL slot, and a
 * tooltip whose second correction line is filled from Config. register() hands the shared INSTANCE
 * to NightCubeContentHandler.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GalesScrollItem;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GalesScrollContent implements INightCubeContent {
    public static final GalesScrollContent INSTANCE = new GalesScrollContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return GalesScrollItem.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "gales_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The config values are read each time the tooltip is built and are not cached here, so
        // edits show on the next build. The first argument is galesHeightPerBonus multiplied by
        // galesMaxHeightBonus, and the second is galesMaxHeightBonus alone, formatted as a signed
        // percent. With a per-bonus height of 0.5 and a max bonus of 4, the number shown is built
        // from 2.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.gales_scrow"),
                Component.m_237115_("nightcube.scrow.gales.correction_line.1"),
                Component.m_237110_("nightcube.scrow.gales.correction_line.2",
                        BookScrollTooltipText.number(Config.read(Config.SCROLLS.galesHeightPerBonus)
                                * Config.read(Config.SCROLLS.galesMaxHeightBonus)),
                        BookScrollTooltipText.signedPercent(Config.read(Config.SCROLLS.galesMaxHeightBonus))));
    }
}
