/*
 * Shortens the target's invulnerability counter f_19802_ when the damage source resolves to a
 * Player owner. The reduction is that owner's SERVANT_INVUL_REDUCTION attribute, applied during
 * LivingHurtEvent at default priority on the server.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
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

        // skip client side
        if (target.m_9236_().f_46443_) return;
        if (source == null) return;

        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        if (!(owner instanceof Player playerOwner)) return;

        double reduce = playerOwner.m_21133_(ModAttributes.SERVANT_INVUL_REDUCTION.get());
        if (reduce <= 0) return;

        // The attribute is truncated to whole ticks, so 0.9 becomes 0 and the next check stops.
        int reduceTicks = (int) reduce;
        if (reduceTicks <= 0) return;

        int current = target.f_19802_;
        // Example: counter 20 with reduction 7.5 becomes 13; reduction 30 clamps to 0 rather than
        // going negative.
        int newInvul = Math.max(0, current - reduceTicks);

        target.f_19802_ = newInvul;
        // f_20916_ is only lowered to at most the new counter value, never raised.
        target.f_20916_ = Math.min(target.f_20916_, newInvul);
    }
}
