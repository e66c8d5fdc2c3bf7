/*
 * Registers a single shared Night Cube content for the thunder scroll item. It matches by item
 * registry key and adds a title and base line to the SCROLL tooltip. It also advertises one named
 * feature, lightning_chain, through getFeatures.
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
    public static final ThunderScrollContent INSTANCE = new ThunderScrollContent();
    /**
     * Public, so other code can compare against this content id directly; matches uses getItemId
     * instead.
     */
    public static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "thunder_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    public ResourceLocation getContentId() {
        return ID;
    }

    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "thunder_scrow");
    }

    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    public boolean matches(ItemStack itemStack) {
        // The m_41619_ check returns false before the registry lookup, and a null key compares
        // unequal.
        return !itemStack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(itemStack.m_41720_()));
    }

    public List<ContentFeature> getFeatures() {
        // List.of returns an immutable list, so callers cannot add features to it. The
        // lightning_chain key is paired with its translated label.
        return List.of(new ContentFeature("lightning_chain", Component.m_237115_("nightcube.scrow.thunder.feature.lightning_chain")));
    }

    public void appendTooltip(Player player, ItemStack itemStack, NightCubeTooltip nightCubeTooltip) {
        nightCubeTooltip.add(NightCubeTooltip.SlotType.SCROLL, Component.m_237115_("item.goeticlegacy.thunder_scrow"), Component.m_237115_("nightcube.scrow.thunder.line_base1"));
    }
}
