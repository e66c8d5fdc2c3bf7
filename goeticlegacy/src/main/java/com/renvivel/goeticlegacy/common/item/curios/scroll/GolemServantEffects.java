/*
 * Extends the golem scroll to the wearer's Goety servants. Every tenth tick of a server player
 * wearing a GolemScrollItem, grant gives each living servant that carries BUFF a short SHIELDED
 * effect at the same amplifier. damageMultiplier lets a servant's attack use GolemScrollEffects'
 * BUFF-based multiplier when the owner's scroll correction is enabled.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GolemServantEffects {
    private GolemServantEffects() {
    }

    public static double damageMultiplier(ServantAttackAttribution attribution, DamageSource source) {
        // A null attribution, non-ordinary damage or an owner without enabled correction gives
        // 1.0. Otherwise the multiplier is taken from the servant's own BUFF, not the owner's.
        if (attribution == null
                || !GolemScrollEffects.ordinaryDamage(source)
                || !GolemScrollEffects.corrected(attribution.owner())) {
            return 1.0;
        }
        return GolemScrollEffects.buffDamageMultiplier(attribution.servant());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // f_19797_ % 10 limits grants to every tenth value of the player's tick counter; the
        // 60-tick duration below outlasts that gap.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || (event.player.f_19797_ % 10) != 0) {
            return;
        }
        grant(event.player);
    }

    public static void grant(Player owner) {
        if (owner.m_9236_().f_46443_
                || ItemEffectQuery.curio(owner, "goeticlegacy_scroll",
                        stack -> stack.m_41720_() instanceof GolemScrollItem).isEmpty()) {
            return;
        }
        for (LivingEntity servant : GoetyServantHelper.getServants(owner)) {
            if (servant instanceof IServant && servant.m_6084_()) {
                MobEffectInstance buff = servant.m_21124_(GoetyEffects.BUFF.get());
                if (buff == null) {
                    continue;
                }
                // BUFF's amplifier, clamped to 0..9, becomes the SHIELDED amplifier.
                int amplifier = Math.min(9, Math.max(0, buff.m_19564_()));
                MobEffectInstance shielded = servant.m_21124_(GoetyEffects.SHIELDED.get());
                // An existing SHIELDED at least this strong is kept; a weaker one is replaced.
                if (shielded != null && shielded.m_19564_() >= amplifier) {
                    continue;
                }
                // Lasts 60 ticks, with no particles but an icon. It is re-granted every 10 ticks
                // while the servant keeps BUFF, so it lapses about 60 ticks after BUFF ends or the
                // scroll comes off.
                servant.m_7292_(new MobEffectInstance(
                        GoetyEffects.SHIELDED.get(),
                        60,
                        amplifier,
                        false,
                        false,
                        true));
            }
        }
    }

}
