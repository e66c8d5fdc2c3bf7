/*
 * Replaces the DamageSource argument at the head of LivingEntity.hurt, so every later step of hurt
 * sees the substitute. The source passes through unchanged unless all of these hold: it isn't a
 * thunder chain source, EnigmaticAddonsHelper reports loaded, the target is in neither a Transfix
 * conversion nor a true-damage application, the causing entity is an IServant, and that servant
 * has an owner player with False Justice. The replacement is built only on a server level.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;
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

/**
 * Damage dealt by servants whose owning player has False Justice is converted into
 * true damage at the head of hurt. Thunder chain damage is left intact.
 */
@Mixin(LivingEntity.class)
public abstract class FalseJusticeMixin {

    /**
     * index = 1 selects hurt's first parameter, the DamageSource, since slot 0 holds this.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), index = 1)
    private DamageSource goeticLegacy$convertToTrueDamage(DamageSource source) {
        if (ChainDamageSource.isThunderChain(source)) {
            return source;
        }
        if (!EnigmaticAddonsHelper.isLoaded()) {
            return source;
        }
        LivingEntity target = (LivingEntity) (Object) this;
        // Hurt calls made during a Transfix conversion or a true-damage application on this target
        // keep their source, so such hits are not converted a second time here.
        if (TransfixScrollEffects.isConverting(target, source)) {
            return source;
        }
        if (TrueDamageUtils.isApplyingTrueDamage(target)) {
            return source;
        }

        Entity attacker = source.m_7639_();
        if (!(attacker instanceof IServant servant)) {
            return source;
        }
        // A servant without an owner player, or whose owner lacks False Justice, leaves the source
        // as is.
        Player owner = GoetyServantHelper.getOwnerPlayer(servant);
        if (owner == null || !NightCubeHelper.hasFalseJustice(owner)) {
            return source;
        }
        return buildFalseJustice(target, source);
    }

    private static DamageSource buildFalseJustice(LivingEntity target, DamageSource original) {
        // A client level returns the original, since the helper is given a ServerLevel.
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return original;
        }
        // The original's m_7640_ entity and its m_7639_ entity, the servant checked above, are
        // carried into the new source.
        return TrueDamageHelper.getFalseJusticeDamageSource(
            level, original.m_7640_(), original.m_7639_());
    }
}
