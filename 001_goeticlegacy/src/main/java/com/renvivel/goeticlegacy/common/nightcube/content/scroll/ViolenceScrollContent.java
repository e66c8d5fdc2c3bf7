/*
 * Marks the enigmaticaddons violence_scroll item as Night Cube scroll-slot content that requires
 * the eldritch condition and adds a single title line to the tooltip. Its only identifier is that
 * item location, and getContentId is not overridden here.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ViolenceScrollContent implements INightCubeContent {
    public static final ViolenceScrollContent INSTANCE = new ViolenceScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("enigmaticaddons", "violence_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key gives null, and ID.equals(null) is false, so such stacks
        // never match.
        return ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public ResourceLocation getItemId() {
        return ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireEldritch() {
        // Requires the eldritch condition rather than the cursed one that ThunderScrollContent
        // asks for.
        return true;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.violence.title")
        );
    }
}
