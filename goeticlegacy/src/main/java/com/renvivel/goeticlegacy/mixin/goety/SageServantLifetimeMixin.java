/*
 * Keeps geomancy-healed summons from expiring while their owner wears qualifying gear, by
 * recomputing the servant's lifespan flag from the owner's curios. The laurel or amethyst necklace
 * qualifies any such servant, while each elemental crown qualifies only servants that pass the
 * matching ServantUtil heal check.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.config.MobsConfig;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.ServantUtil;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Summoned.class)
public abstract class SageServantLifetimeMixin {

    /**
     * This is hooked at both the start and the end of tick, so the flag reflects the owner's
     * current gear before and after the tick body. Servants with no positive lifespan are left
     * untouched.
     */
    @Inject(method = "tick", at = {@At("HEAD"), @At("RETURN")})
    private void sage$refreshGeomancyLifetime(CallbackInfo ci) {
        Summoned servant = (Summoned) (Object) this;
        if (servant.m_9236_().f_46443_ || !ServantUtil.isGeoHeal(servant) || servant.getLifespan() <= 0) return;
        // The config decides whether the master owner's gear counts or the direct owner's gear
        // counts.
        LivingEntity owner = MobsConfig.ServantOwnedServantPlayerBenefit.get()
                ? servant.getMasterOwner()
                : servant.getTrueOwner();
        if (owner == null) return;
        boolean trial = SageAccessoryRules.hasLaurel(owner)
                || CuriosFinder.hasAmethystNecklace(owner)
                || ServantUtil.isFrostHeal(servant) && CuriosFinder.hasFrostCrown(owner)
                || ServantUtil.isWindHeal(servant) && CuriosFinder.hasWindCrown(owner)
                || ServantUtil.isStormHeal(servant) && CuriosFinder.hasStormCrown(owner)
                || ServantUtil.isWildHeal(servant) && CuriosFinder.hasWildCrown(owner)
                || ServantUtil.isNetherHeal(servant) && CuriosFinder.hasNetherCrown(owner)
                || ServantUtil.isAbyssHeal(servant) && CuriosFinder.hasAbyssCrown(owner)
                || ServantUtil.isVoidHeal(servant) && CuriosFinder.hasVoidCrown(owner)
                || ServantUtil.isNecroHeal(servant) && CuriosFinder.hasUndeadCrown(owner);
        // The flag is switched back on once no gear qualifies, so the lifespan resumes rather than
        // staying disabled.
        servant.setHasLifespan(!trial);
    }
}
