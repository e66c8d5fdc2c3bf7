/*
 * Shortens a target's invulnerability ticks when it is hurt by a servant whose owner is a player.
 * The owner is resolved from the damage source, and InvulHelper may exempt that owner. Otherwise
 * the owner's servant invulnerability-reduction attribute, cut to whole ticks, is subtracted from
 * the target's ticks. For three Goety bosses it is also subtracted from their moddedInvul counter,
 * in the same way as the spell path in MagicInvulHandler.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.InvulHelper;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantInvulHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Server-side only
        if (target.m_9236_().f_46443_) {
            return;
        }

        // A missing source ends the handler before owner resolution is tried.
        if (source == null) {
            return;
        }

        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        // Hits whose owner is missing or is not a player leave the ticks unchanged.
        if (!(owner instanceof Player playerOwner)) {
            return;
        }

        // Check if the owner should skip invul reduction
        if (InvulHelper.shouldSkipInvulReduction(owner)) {
            return;
        }

        double reduce = playerOwner.m_21133_(ModAttributes.SERVANT_INVUL_REDUCTION.get());
        if (reduce <= 0) {
            return;
        }
        int reduceTicks = (int) reduce;
        // Checked again after truncation: an attribute of 0.7 passes the first test but yields 0
        // ticks, so nothing is written.
        if (reduceTicks <= 0) {
            return;
        }

        int current = target.f_19802_;
        // Example: 10 ticks with a reduction of 3 gives 7; 2 ticks with 3 gives 0.
        int newInvul = Math.max(0, current - reduceTicks);
        target.f_19802_ = newInvul;
        // The second tick field is capped at the new count so it never exceeds the shortened
        // window.
        target.f_20916_ = Math.min(target.f_20916_, newInvul);

        // Goety bosses use a separate moddedInvul field on top of vanilla invulnerability ticks.
        // Reduce it to match so their custom invulnerability windows shrink too.
        if (target instanceof Apostle apostle) {
            apostle.moddedInvul = Math.max(0, apostle.moddedInvul - reduceTicks);
        } else if (target instanceof EnderKeeper enderKeeper) {
            enderKeeper.moddedInvul = Math.max(0, enderKeeper.moddedInvul - reduceTicks);
        } else if (target instanceof Vizier vizier) {
            vizier.moddedInvul = Math.max(0, vizier.moddedInvul - reduceTicks);
        }
    }
}
