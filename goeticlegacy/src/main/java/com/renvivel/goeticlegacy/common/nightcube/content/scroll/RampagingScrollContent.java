/*
 * Rampaging scroll content that registers with the night cube handler and recognises its item by
 * registry key. It adds only tooltip text and overrides no tick, attribute or hurt hook in this
 * file. Its content id and item id are different locations.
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

public final class RampagingScrollContent implements INightCubeContent {
    public static final RampagingScrollContent INSTANCE = new RampagingScrollContent();
    private static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "rampaging_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "rampaging_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Empty stacks never match; any other stack matches when its item's registry key equals
        // the item id.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Two fixed translated lines follow the title, with no config values filled in.
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.rampaging_scrow"),
                Component.m_237115_("nightcube.copy.rampaging.1"),
                Component.m_237115_("nightcube.copy.rampaging.2")
        );
    }
}
