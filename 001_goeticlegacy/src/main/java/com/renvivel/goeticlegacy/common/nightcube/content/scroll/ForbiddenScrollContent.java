/*
 * Declares the forbidden scroll as a scroll-slot NightCube content with no behaviour hooks of its
 * own. It matches stacks by item key and adds three translated lines to the tooltip.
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
 * 禁忌卷轴 NightCube 内容实现
 */
public final class ForbiddenScrollContent implements INightCubeContent {
    public static final ForbiddenScrollContent INSTANCE = new ForbiddenScrollContent();

    /**
     * The content ID path ends in "scroll", while getItemId() returns a "scrow" path. Matching
     * uses the item ID, not this one.
     */
    private static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "forbidden_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public ResourceLocation getContentId() { return ID; }
    @Override public ResourceLocation getItemId() { return new ResourceLocation("goeticlegacy", "forbidden_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }
    @Override public boolean matches(ItemStack stack) {
        // Empty stacks are refused before the key lookup. getItemId() builds a new
        // ResourceLocation on every call.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }
    @Override public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.forbidden_scrow"),
                Component.m_237115_("nightcube.copy.forbidden.1"),
                Component.m_237115_("nightcube.copy.forbidden.2")
        );
    }
}
