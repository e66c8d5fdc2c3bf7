/*
 * When a hit's damage source resolves to a player owner, cuts the target's invulnerability timers
 * by the owner's SERVANT_INVUL_REDUCTION attribute, truncated to whole ticks. It runs on
 * LivingHurtEvent on the server only and skips thunder chain damage and hits that InvulHelper
 * marks for skipping. Goety's Apostle, EnderKeeper and Vizier also have their own moddedInvul
 * counter lowered by the same number of ticks.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.InvulHelper;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Servant-only invulnerability reduction handler.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantInvulHandler {

/**
 * Servant invulnerability reduction: when a servant hits anything,
 * reduces its target's invulnerability window.
 */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Skip thunder chain damage
        if (ChainDamageSource.isThunderChain(source)) {
            return;
        }

        if (target.m_9236_().f_46443_) {
            return;
        }

        if (source == null) {
            return;
        }

        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        // Sources with no owner or a non-player owner fall through, and the hit is left unchanged.
        if (owner instanceof Player playerOwner) {
            // The skip decision is made from the owning player, not from the target.
            if (InvulHelper.shouldSkipInvulReduction(owner)) {
                return;
            }

            double reduce = playerOwner.m_21133_(ModAttributes.SERVANT_INVUL_REDUCTION.get());
            if (reduce <= 0) {
                return;
            }

            // The cast truncates toward zero. An attribute of 0.9 passes the check above but
            // yields 0 ticks and is caught here, while 3.7 gives 3 ticks.
            int reduceTicks = (int) reduce;
            if (reduceTicks <= 0) {
                return;
            }

            int current = target.f_19802_;
            // The result is floored at zero, so a current value of 5 with 8 ticks of reduction
            // gives 0, not -3.
            int newInvul = Math.max(0, current - reduceTicks);

            target.f_19802_ = newInvul;
            // f_20916_ is capped at the new value so it never stays above the reduced f_19802_.
            target.f_20916_ = Math.min(target.f_20916_, newInvul);

            // ── Sync Goety boss moddedInvul timers (Apostle / EnderKeeper / Vizier) ──
            // Servant attacks also reduce the boss-specific invulnerability timers.
            if (target instanceof Apostle apostle) {
                apostle.moddedInvul = Math.max(0, apostle.moddedInvul - reduceTicks);
            } else if (target instanceof EnderKeeper enderKeeper) {
                enderKeeper.moddedInvul = Math.max(0, enderKeeper.moddedInvul - reduceTicks);
            } else if (target instanceof Vizier vizier) {
                vizier.moddedInvul = Math.max(0, vizier.moddedInvul - reduceTicks);
            }

            return;
        }

    }

}
