/*
 * Describes the fabulous scroll as a scroll-slot NightCube content: it recognises its item by
 * registry key and adds one title line to the cube's tooltip. register() hands the shared instance
 * to NightCubeContentHandler.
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

/**
 * 花拳绣腿卷轴 NightCube 内容实现
 */
public class FabulousScrollContent implements INightCubeContent {

    public static final FabulousScrollContent INSTANCE = new FabulousScrollContent();

    private static final ResourceLocation ID = new ResourceLocation("enigmaticlegacy", "fabulous_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(net.minecraft.world.item.ItemStack stack) {
        // Compares the stack item's registry key with ID. ID sits on the left of equals, so an
        // item with no key simply yields false.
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
    public void appendTooltip(Player player, net.minecraft.world.item.ItemStack stack, NightCubeTooltip tooltip) {
        // Only the title line is added. This class overrides no tick or hurt hooks.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL, Component.m_237115_("nightcube.scrow.fabulous.title"));
    }
}
