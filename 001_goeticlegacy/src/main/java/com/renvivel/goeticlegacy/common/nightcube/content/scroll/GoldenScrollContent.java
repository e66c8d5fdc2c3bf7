/*
 * Supplies the Golden Scroll entry for the NightCube scroll slot. One shared instance is
 * registered with the handler, and stacks match by item registry key. The tooltip shows a looting
 * figure computed from the viewing player each time it is built. The content id golden_scroll and
 * the item id golden_scrow are separate locations.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollEffects;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card backed by the Golden Scroll item.
 *
 * <p>The tooltip shows the extra looting derived from the player's attribute
 * value through {@link GoldenScrollEffects#extraLooting}.</p>
 */
public final class GoldenScrollContent implements INightCubeContent {

    public static final GoldenScrollContent INSTANCE = new GoldenScrollContent();

    private static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "golden_scroll");

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public ResourceLocation getContentId() { return ID; }
    @Override public ResourceLocation getItemId()    { return new ResourceLocation("goeticlegacy", "golden_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType()      { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack for which m_41619_ returns true is rejected first. Otherwise getItemId's freshly
        // built location is compared by equals, so a null registry key yields false.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // A null player shows 0. Otherwise the player's current attribute value from m_21133_ goes
        // through GoldenScrollEffects.extraLooting, so the number follows that attribute whenever
        // the tooltip is rebuilt.
        long extraLooting = player == null ? 0 : GoldenScrollEffects.extraLooting(
                player.m_21133_(Attributes.f_22286_));
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("item.goeticlegacy.golden_scrow"),
            Component.m_237115_("nightcube.copy.golden.1"),
            Component.m_237110_("nightcube.copy.golden.2",
                Component.m_237113_(Long.toString(extraLooting)).m_130940_(ChatFormatting.GOLD)));
    }
}
