/*
 * Rewrites the damage source passed to LivingEntity hurt when the attacker is a servant whose
 * owning player has False Justice, swapping in the False Justice source from TrueDamageHelper. The
 * injected method runs at the start of hurt. It checks that the add-on is loaded and that true
 * damage is not already being applied, then finds the owner through GoetyServantHelper.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeHelper;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.TrueDamageHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class FalseJusticeMixin {

    // Replaces the damage source of servant attacks when the owning player has False Justice.
    @ModifyVariable(
            method = "hurt",
            at = @At("HEAD"),
            index = 1
    )
    private DamageSource goeticLegacy$convertToTrueDamage(DamageSource source) {
        if (!EnigmaticAddonsHelper.isLoaded()) {
            return source;
        }

        LivingEntity target = (LivingEntity) (Object) this;
        // While true damage is being applied to this target, the source is left as it is, so the
        // hurt calls made by that application are not rewritten.
        if (TrueDamageUtils.isApplyingTrueDamage(target)) {
            return source;
        }

        Entity attacker = source.m_7639_();
        if (attacker instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            if (owner != null && NightCubeHelper.hasFalseJustice(owner)) {
                return buildFalseJustice(target, source);
            }
        }
        return source;
    }

    private static DamageSource buildFalseJustice(LivingEntity target, DamageSource original) {
        if (target.m_9236_() instanceof ServerLevel level) {
            // Only a server level can build the replacement; the new source carries over both
            // entity references of the original.
            return TrueDamageHelper.getFalseJusticeDamageSource(level, original.m_7640_(), original.m_7639_());
        }
        return original;
    }
}
