/*
 * Registers the golem scroll as SCROLL-slot Night Cube content and renders its tooltip. The
 * content id golem_scroll identifies the entry to the handler, while stacks are recognised only by
 * the golem_scrow item id. It overrides no hit hooks, so it serves only to identify the scroll and
 * supply its tooltip text.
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

public final class GolemScrollContent implements INightCubeContent {
    public static final GolemScrollContent INSTANCE = new GolemScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "golem_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "golem_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // m_41720_ is reached only when m_41619_ is false. Because equals is called on the item
        // id, a null registry key gives false instead of an exception.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The first two copy lines go through BookScrollTooltipText.line, while the third is built
        // directly with Component.m_237115_.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.golem_scrow"),
                BookScrollTooltipText.line("nightcube.copy.golem.1"),
                BookScrollTooltipText.line("nightcube.copy.golem.2"),
                Component.m_237115_("nightcube.copy.golem.3"));
    }
}
