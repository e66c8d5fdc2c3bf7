/*
 * Scales the damage that owned servants deal by the Crystallization or Arcanization level they
 * carry. On each damage event, attacker picks the responsible servant from the source, multiplier
 * turns its levels into a factor, and the amount is multiplied by it. GeomancyStatusEffect also
 * calls usesServantChannel and zeroes its magic-damage modifier for these same entities, so their
 * bonus comes through this event instead.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModEffects;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GeomancyServantDamage {
    private GeomancyServantDamage() {}

    /**
     * True only for entities that are not players, Sages or earth spirits and that report an
     * owner, either through IOwned.getOwnerId or through a non-null m_21805_; unowned mobs give
     * false.
     */
    public static boolean usesServantChannel(LivingEntity entity) {
        return !(entity instanceof Player)
                && !(entity instanceof SageEntity)
                && !(entity instanceof EarthSpiritEntity)
                && ((entity instanceof IOwned owned && owned.getOwnerId() != null)
                || (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null));
    }

    @Nullable
    public static LivingEntity attacker(DamageSource source) {
        // Sources matching ModDamageSource.DISMISSED get no boost.
        if (source.m_276093_(ModDamageSource.DISMISSED)) return null;
        // Candidates are checked in order: the m_7639_ entity, then the owner of a projectile that
        // is the m_7640_ entity, then the m_7640_ entity itself. The first one that passes
        // usesServantChannel is returned.
        if (source.m_7639_() instanceof LivingEntity living && usesServantChannel(living)) return living;
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile
                && projectile.m_19749_() instanceof LivingEntity projectileOwner
                && usesServantChannel(projectileOwner)) {
            return projectileOwner;
        }
        return direct instanceof LivingEntity directLiving && usesServantChannel(directLiving)
                ? directLiving
                : null;
    }

    public static double multiplier(
            GeomancyStatusMath.Curve curve,
            int crystalizationLevel,
            int arcanizationLevel,
            double arcaneGainMultiplier,
            boolean statueAnchor
    ) {
        // Arcanization wins when both are present. With the PROPOSAL curve, Crystallization 5
        // gives gain 0.75 and a factor of 1.75, or 2.5 for a statue, whose gain is doubled.
        double gain = arcanizationLevel > 0
                ? curve.buff(2, arcanizationLevel).magic() * arcaneGainMultiplier
                : crystalizationLevel > 0
                ? curve.buff(1, crystalizationLevel).magic()
                : 0.0;
        return 1.0 + Math.max(0.0, gain) * (statueAnchor ? 2 : 1);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        // Events whose entity has m_9236_().f_46443_ set are skipped, and so are zero or negative
        // amounts.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0f) return;
        LivingEntity servant = attacker(event.getSource());
        if (servant == null) return;
        double multiplier = multiplier(
                GeomancyStatusService.curve(),
                GeomancyStatusService.level(servant, ModEffects.CRYSTALLIZATION.get()),
                GeomancyStatusService.level(servant, ModEffects.ARCANIZATION.get()),
                Config.GEOMANCY_STATUS.servantArcaneGainMultiplier(),
                servant instanceof StatueEntity
        );
        event.setAmount((float) (event.getAmount() * multiplier));
    }
}
