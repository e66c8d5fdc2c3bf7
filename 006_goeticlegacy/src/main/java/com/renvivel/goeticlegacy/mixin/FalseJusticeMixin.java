/*
 * Swaps the damage source at the very start of every LivingEntity.hurt call. When the entity
 * returned by m_7639_ on the incoming source is a Summoned whose true owner is a player with
 * false_justice, the source is replaced. The new source comes from TrueDamageHelper, built in the
 * target's level with the player as its indirect entity. In every other case the source passes
 * through untouched.
 */
package com.renvivel.goeticlegacy.mixin;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.TrueDamageHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When a player with false_justice has their summons deal damage, replaces the damage source
 * with the False Justice damage source from TrueDamageHelper.
 * All TrueDamageHelper calls are guarded by EnigmaticAddonsHelper.isLoaded().
 */
@Mixin(LivingEntity.class)
public abstract class FalseJusticeMixin {

    /**
     * ModifyVariable at HEAD with index 1 and argsOnly targets hurt's first parameter, so whatever
     * this returns is the source the rest of hurt works with.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), index = 1, argsOnly = true)
    private DamageSource goeticLegacy$convertToTrueDamage(DamageSource source) {
        if (!EnigmaticAddonsHelper.isLoaded()) return source;

        LivingEntity target = (LivingEntity) (Object) this;

        // A null attacker fails the instanceof test below and falls through to returning the
        // original source.
        Entity attacker = source.m_7639_();
        if (attacker instanceof Summoned summoned) {
            LivingEntity owner = summoned.getTrueOwner();
            // A null or non-player owner also leaves the source alone; only the owner's
            // false_justice state is checked, never the target's.
            if (owner instanceof Player player && NightCubeHelper.hasFalseJustice(player)) {
                return buildFalseJustice(target, source, player);
            }
        }

        return source;
    }

    /**
     * Keeps m_7640_ of the original source as the direct entity, so only the indirect entity and
     * the kind of source change.
     */
    private static DamageSource buildFalseJustice(LivingEntity target, DamageSource original, Entity indirect) {
        ServerLevel level = (ServerLevel) target.m_9236_();
        return TrueDamageHelper.getFalseJusticeDamageSource(level, original.m_7640_(), indirect);
    }
}
