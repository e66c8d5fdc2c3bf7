package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.common.combat.aoe.ServantAoeResistanceManager;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles servant damage reduction and PVE AOE resistance.
 *
 * <p><b>Fixed Damage Reduction:</b> Reduces servant damage by a fixed amount.</p>
 * <p><b>Ratio Damage Reduction:</b> Reduces servant damage by a percentage.</p>
 * <p><b>PVE AOE Resistance:</b> Reduces servant damage by the fraction returned from
 * {@link ServantAoeResistanceManager#recordHit}.</p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantResistanceHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();

        if (target.m_9236_().f_46443_) return;

        // The target itself must be a player's servant; the owner's attributes protect it.
        LivingEntity owner = ServantOwnerUtils.resolveOwner(target);
        if (!(owner instanceof Player playerOwner)) return;

        double fixedReduction = playerOwner.m_21133_(ModAttributes.SERVANT_DAMAGE_REDUCTION_FIX.get());
        double ratioReduction = playerOwner.m_21133_(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());
        double aoeResistance = playerOwner.m_21133_(ModAttributes.SERVANT_AOE_RESISTANCE.get());

        // A negative fixed or ratio value still proceeds and increases damage; negative AOE
        // resistance is ignored.
        if (fixedReduction == 0 && ratioReduction == 0 && aoeResistance <= 0) return;

        float damage = event.getAmount();
        if (damage <= 0) return;

        // Apply fixed reduction
        damage = (float) Math.max(0, damage - fixedReduction);

        // Apply ratio reduction
        double clampedRatio = Math.max(-1.0, Math.min(1.0, ratioReduction));
        damage *= (float) (1.0 - clampedRatio);

        // Apply PVE AOE resistance
        if (aoeResistance > 0) {
            // Recorded only when this owner has AOE resistance and after the other reductions; the
            // returned fraction scales what remains.
            double actualAoeReduction = ServantAoeResistanceManager.recordHit(
                    playerOwner,
                    target,
                    event.getSource(),
                    aoeResistance);
            damage *= (float) (1.0 - actualAoeReduction);
        }

        event.setAmount(Math.max(0, damage));
    }
}
