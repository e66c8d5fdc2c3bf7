/*
 * Cuts damage taken by an entity whose owner resolves to a Player, using that player's flat and
 * ratio SERVANT_DAMAGE_REDUCTION attributes. It runs during LivingHurtEvent at HIGH priority on
 * the server.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantResistanceHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();

        if (target.m_9236_().f_46443_) return;

        // Owner is resolved from the target itself, not from the damage source.
        LivingEntity owner = ServantOwnerUtils.resolveOwner(target);
        if (!(owner instanceof Player playerOwner)) return;

        double fixedReduction = playerOwner.m_21133_(ModAttributes.SERVANT_DAMAGE_REDUCTION_FIX.get());
        double ratioReduction = playerOwner.m_21133_(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());

        // If both attributes are zero or below, the event is skipped. Otherwise the flat amount is
        // subtracted first and the ratio scales what remains.
        if (fixedReduction <= 0 && ratioReduction <= 0) return;

        float dmg = event.getAmount();
        if (dmg <= 0) return;

        float reduced = (float) Math.max(0, dmg - fixedReduction);

        double clampedRatio = Math.max(0D, Math.min(1D, ratioReduction));
        // Example: 10 damage, fixed 3, ratio 0.25 gives 10 − 3 = 7, then 7 × 0.75 = 5.25. The
        // ratio is clamped to 0..1, so 1.5 acts as 1 and leaves 0.
        reduced *= (float) (1.0 - clampedRatio);

        event.setAmount(Math.max(0F, reduced));
    }
}
