/*
 * Supplies the golden scroll's Night Cube entry and a tooltip that reports a looting bonus
 * computed for the viewing player. Matching uses the golden_scrow item id, while the content id is
 * golden_scroll. register() passes the shared INSTANCE to NightCubeContentHandler.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollEffects;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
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

public final class GoldenScrollContent implements INightCubeContent {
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
        return new ResourceLocation("goeticlegacy", "golden_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // A null player falls back to a bonus of 0 so the tooltip still builds. Otherwise, the
        // value m_21133_ returns for Attributes.f_22286_ is converted by
        // GoldenScrollEffects.extraLooting.
        long bonus = player == null ? 0L : GoldenScrollEffects.extraLooting(player.m_21133_(Attributes.f_22286_));
        // The bonus is inserted as a literal, gold-coloured argument of the second copy line, so a
        // bonus of 3 appears as the text 3 in gold.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.golden_scrow"),
                BookScrollTooltipText.line("nightcube.copy.golden.1"),
                Component.m_237110_("nightcube.copy.golden.2",
                        Component.m_237113_(Long.toString(bonus)).m_130940_(ChatFormatting.GOLD)));
    }
}
