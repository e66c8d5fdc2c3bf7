/*
 * Night Cube content for the item registered as enigmaticlegacy:xp_scroll. On a regular interval
 * its tick keeps the holder under Goety's Insight effect at level III, and its tooltip states
 * this.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class XpScrollContent implements INightCubeContent {

    public static final XpScrollContent INSTANCE = new XpScrollContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The id is built on every call, and an item with no registry key never matches.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "xp_scroll"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public void onKill(Player player, ItemStack scroll, LivingDeathEvent event) {

    }

    @Override
    public void tick(Player player, ItemStack scroll) {
        // The effect is only refreshed when f_19797_ is a multiple of 10, once every ten ticks.
        if (player.f_19797_ % 10 != 0) {
            return;
        }

        // Amplifier 2 is level III. Each refresh lasts 40 ticks, so refreshing every 10 ticks
        // keeps it from running out. The two false flags keep it non-ambient with particles
        // hidden.
        player.m_7292_(new MobEffectInstance(GoetyEffects.INSIGHT.get(), 40, 2, false, false));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("永恒智慧卷轴").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 玩家获得洞悉III").m_130940_(ChatFormatting.GREEN)
        );
    }
}
