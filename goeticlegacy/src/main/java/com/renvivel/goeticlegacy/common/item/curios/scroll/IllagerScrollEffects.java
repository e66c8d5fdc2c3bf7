/*
 * Server-side effects for the illager scroll. protectsFromAssault reports whether the player wears
 * an IllagerScrollItem whose protection flag is on. The living-tick handler keeps
 * MobEffects.f_19598_ at amplifier 2 on each Prisoner whose online owner wears any illager scroll,
 * checking once every 20 ticks.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class IllagerScrollEffects {
    private IllagerScrollEffects() {
    }
    public static boolean protectsFromAssault(Player player) {
        return ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof IllagerScrollItem && IllagerScrollItem.protectionEnabled(stack))
                .isPresent();
    }
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Skips non-prisoners, client-side, dead or removed prisoners, all but every 20th tick,
        // and any prisoner under WILD_RAGE.
        if (!(event.getEntity() instanceof Prisoner prisoner)
                || !(prisoner.m_9236_() instanceof ServerLevel level)
                || !prisoner.m_6084_() || prisoner.m_213877_()
                || (prisoner.f_19797_ % 20) != 0
                || prisoner.m_21023_(GoetyEffects.WILD_RAGE.get())) {
            return;
        }
        UUID ownerId = prisoner.getOwnerId();
        if (ownerId == null) {
            return;
        }
        // The owner is looked up among online players by id, so an offline owner gives nothing.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null || !owner.m_6084_()
                || ItemEffectQuery.curio(owner, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof IllagerScrollItem).isEmpty()) {
            return;
        }
        MobEffectInstance existing = prisoner.m_21124_(MobEffects.f_19598_);
        // Reapplied when the effect is absent, weaker, or at amplifier 2 with under 30 ticks left
        // and not infinite; stronger or longer-lasting effects are left alone. With checks 20
        // ticks apart and a 60-tick duration, the check at 20 ticks left renews it before it runs
        // out.
        if (existing == null || existing.m_19564_() < 2
                || (existing.m_19564_() == 2 && !existing.m_267577_() && existing.m_19557_() < 30)) {
            prisoner.m_7292_(new MobEffectInstance(
                    MobEffects.f_19598_,
                    60,
                    2, false, false, true));
        }
    }
}
