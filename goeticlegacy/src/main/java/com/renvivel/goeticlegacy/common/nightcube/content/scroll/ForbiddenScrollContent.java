/*
 * Registers the forbidden scroll with the Night Cube content handler and answers its queries:
 * content id, item id, slot type, stack matching and tooltip. The content id (forbidden_scroll)
 * and the item id (forbidden_scrow) are distinct locations. Only the item id takes part in
 * matching, so changing one does not change the other.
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
import net.minecraftforge.registries.ForgeRegistries;

public final class ForbiddenScrollContent implements INightCubeContent {
    public static final ForbiddenScrollContent INSTANCE = new ForbiddenScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "forbidden_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "forbidden_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack matches only when m_41619_ is false and its item's key in the Forge item
        // registry equals getItemId(). getItemId builds a fresh ResourceLocation on each call,
        // which still compares by value.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.forbidden_scrow"),
                BookScrollTooltipText.line("nightcube.copy.forbidden.1"),
                Component.m_237115_("nightcube.copy.forbidden.2"));
    }
}
