/*
 * Registers one shared instance as Night Cube content for the scroll slot. It recognises stacks
 * whose registry key is goeticlegacy:thunder_scrow, requires the cursed condition, lists a single
 * lightning_chain feature and writes a two-line scroll entry into the tooltip. Its content ID,
 * thunder_scroll, is a different location from the item ID that matching uses.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.nightcube.api.ContentFeature;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ThunderScrollContent implements INightCubeContent {
    /**
     * Shared instance that register() passes to NightCubeContentHandler.
     */
    public static final ThunderScrollContent INSTANCE = new ThunderScrollContent();
    public static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "thunder_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "thunder_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The m_41619_ check short-circuits before the registry lookup. An item with no registry
        // key yields null, and equals(null) is false, so such a stack does not match.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public boolean requireCursed() {
        // Flags this content as needing the cursed condition; the caller decides what that check
        // involves.
        return true;
    }

    @Override
    public List<ContentFeature> getFeatures() {
        return List.of(
                new ContentFeature("lightning_chain", Component.m_237115_("nightcube.scrow.thunder.feature.lightning_chain")));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.thunder_scrow"),
                Component.m_237115_("nightcube.scrow.thunder.line_base1"));
    }
}
