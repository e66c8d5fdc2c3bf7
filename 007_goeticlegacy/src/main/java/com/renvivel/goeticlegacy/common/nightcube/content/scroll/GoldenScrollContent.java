/*
 * Describes a single night cube content entry for a scroll, shared through one static instance.
 * The entry is keyed by a fixed content id and filed in the SCROLL tooltip slot. It matches stacks
 * by comparing their item's registry key with "golden_scrow". Its tooltip is a title line followed
 * by scroll correction text.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.ArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GoldenScrollContent implements INightCubeContent {
    /**
     * This one shared instance is what register() hands to the handler, so every lookup through
     * the handler reaches this same object.
     */
    public static final GoldenScrollContent INSTANCE = new GoldenScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "golden_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        // A new ResourceLocation is built on each call; matches() relies on equals(), not
        // identity, so this is harmless.
        return new ResourceLocation("goeticlegacy", "golden_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An empty stack is rejected before the registry key is looked up; otherwise the key of
        // the stack's item must equal getItemId().
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("item.goeticlegacy.golden_scrow"));
        // The first flag is true only when the viewing player is a ServerPlayer; the second
        // argument is always true here.
        lines.addAll(BookScrollTooltipText.goldenScrollCorrection(player instanceof ServerPlayer, true));
        tooltip.add(getSlotType(), lines.toArray(Component[]::new));
    }
}
