/*
 * Keeps a status effect at amplifier 1 on a player wearing the amulet by refreshing it from each
 * curio tick, and clears the amulet's flight through EnigmaticMarbleAmuletFlightHandler both while
 * it is worn and when it is taken off.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.renvivel.goeticlegacy.event.common.enigmaticlegacy.EnigmaticMarbleAmuletFlightHandler;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class EnigmaticMarbleAmuletItem extends EnigmaticLegacyAmuletItem {
    @Override
    protected Component getEffectTooltip() {
        // The tooltip shows the effect's name at level 2, which matches the amplifier 1 that
        // curioTick applies.
        return Component.m_237110_("tooltip.goeticlegacy.enigmatic_amulet.marble_effect",
                        Component.m_237115_(MobEffects.f_19603_.m_19481_()).m_130940_(ChatFormatting.GOLD),
                        Component.m_237115_("enchantment.level.2").m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (!(slotContext.entity() instanceof Player player) || player.m_9236_().m_5776_() || !EnigmaticLegacyHelper.isLoaded()) {
            return;
        }

        // Flight is revoked on every tick the amulet runs, before the effect check, so wearing it
        // keeps that flight off.
        EnigmaticMarbleAmuletFlightHandler.revoke(player);
        MobEffectInstance current = player.m_21124_(MobEffects.f_19603_);
        // Counts as active only at amplifier 1 or more, and at exactly 1 only if m_267577_ is true
        // or m_19557_ is above 20; e.g. amplifier 1 with m_19557_ at 20 fails and is replaced,
        // while any higher amplifier is left alone.
        boolean active = current != null
                && current.m_19564_() >= 1
                && (current.m_19564_() > 1 || current.m_267577_() || current.m_19557_() > 20);
        if (!active) {
            // Duration 40, amplifier 1, not ambient, no particles, icon shown.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, false, false, true));
        }
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (slotContext.entity() instanceof Player player) {
            EnigmaticMarbleAmuletFlightHandler.revoke(player);
        }
    }
}
