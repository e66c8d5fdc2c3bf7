/*
 * Mixin into LivingEntity.hurt that can replace the incoming damage source before the rest of the
 * method reads it. When the damage is caused by a Summoned servant whose true owner is a player
 * for whom NightCubeHelper.hasFalseJustice holds, the source becomes one of the FALSE_JUSTICE
 * damage type. Every other case returns the source unchanged.
 */
package com.renvivel.goeticlegacy.mixin;

import auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeHelper;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class FalseJusticeMixin {

    /**
     * Index 1 with argsOnly picks hurt's first parameter, the DamageSource, because slot 0 is
     * this.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), index = 1, argsOnly = true)
    private DamageSource goeticLegacy$convertToTrueDamage(DamageSource source) {
        LivingEntity target = (LivingEntity) (Object) this;
        // This is the causing entity, not the direct one, so a servant's projectile still counts
        // as the servant's attack.
        Entity attacker = source.m_7639_();

        if (!(attacker instanceof Summoned summoned)) return source;

        LivingEntity owner = summoned.getTrueOwner();
        if (!(owner instanceof Player player)) return source;

        if (!NightCubeHelper.hasFalseJustice(player)) return source;

        return buildFalseJustice(target, source, player);
    }

    private static DamageSource buildFalseJustice(LivingEntity target, DamageSource original, Entity indirect) {
        ServerLevel level = (ServerLevel) target.m_9236_();
        // Resolves the FALSE_JUSTICE key to a holder through the level's damage-type registry.
        Holder<DamageType> holder = level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(EnigmaticAddonDamageTypes.FALSE_JUSTICE);
        // The original direct entity is kept and the player becomes the causing entity, so the
        // servant drops out of the new source.
        return new DamageSource(holder, original.m_7640_(), indirect);
    }
}
