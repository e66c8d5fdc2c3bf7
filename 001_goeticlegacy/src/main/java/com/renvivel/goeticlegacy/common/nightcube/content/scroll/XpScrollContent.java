/*
 * Makes the enigmaticlegacy xp_scroll count as Night Cube scroll content that keeps the Goety
 * INSIGHT effect on the player. tick reapplies the effect at a fixed interval, using an amplifier
 * read from Config. appendTooltip shows that amplifier as a one-based level and picks one of two
 * lines, depending on whether the registry returns an item for xp_scroll.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class XpScrollContent implements INightCubeContent {
    public static final XpScrollContent INSTANCE = new XpScrollContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "xp_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Builds the same location as ITEM_ID afresh. A null key, for an item missing from the
        // registry, fails the check.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "xp_scroll"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Acts only when f_19797_ is a multiple of 10, so nine out of every ten consecutive values
        // skip the refresh.
        if (player.f_19797_ % 10 != 0) return;
        // If tick runs once per game tick, the 40-tick duration outlasts the gap of 10 between
        // refreshes. The two false flags make the effect non-ambient and hide its particles.
        player.m_7292_(new MobEffectInstance(
                GoetyEffects.INSIGHT.get(),
                40,
                Config.XP_SCROLL.insightAmplifier.get(),
                false,
                false));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The effect amplifier counts from zero, so the text shows amp + 1; an amplifier of 1
        // appears as 2.
        int amp = Config.XP_SCROLL.insightAmplifier.get();
        // Selects line1 below when getValue returns a non-null item for enigmaticlegacy:xp_scroll,
        // and line1_no_el otherwise.
        boolean elLoaded = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "xp_scroll")) != null;

        if (elLoaded) {
            tooltip.add(
                    NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scrow.xp.title"),
                    Component.m_237110_("nightcube.scrow.xp.line1", Component.m_237113_("" + (amp + 1)).m_130940_(ChatFormatting.GOLD))
            );
        } else {
            // Keeps the same title and level number; only the key of the second component differs.
            tooltip.add(
                    NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scrow.xp.title"),
                    Component.m_237110_("nightcube.scrow.xp.line1_no_el", Component.m_237113_("" + (amp + 1)).m_130940_(ChatFormatting.GOLD))
            );
        }
    }
}
