/*
 * Classifies a damage event for book procs in three steps that callers run in order: eligible
 * screens the target and amount, attack resolves who acted and which player is credited, and enemy
 * rejects friendly or cross-level pairs. Projectiles and owned mobs are traced back to an owner,
 * and non-player mobs count only when ServantAttackAttribution recognises them as servants.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/** Shared attacker/target classification for book damage procs. */
final class BookProcAttribution {
    /**
     * caster is the entity that acted (the player itself or a servant); owner is the player
     * credited with the attack.
     */
    record Attack(LivingEntity caster, Player owner) {
    }

    private BookProcAttribution() {
    }

    static boolean eligible(LivingEntity target, DamageSource source, float amount) {
        // Requires the target's level flag f_46443_ to be unset, a living target that is not
        // removed, and a positive, finite amount, so NaN or infinite damage never procs.
        return !target.m_9236_().f_46443_
                && target.m_6084_()
                && !target.m_213877_()
                && amount > 0.0F
                && Float.isFinite(amount)
                && NightCubeSummonUtil.isEligibleCombatSource(target, source);
    }

    static @Nullable Attack attack(DamageSource source) {
        // Order matters: a projectile is traced to its m_19749_ entity, a non-player living direct
        // entity acts as itself, and IOwned or OwnableEntity entities resolve to their owners;
        // anything else, including a player hitting directly, falls through to m_7639_.
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile) {
            return actor(projectile.m_19749_());
        }
        if (direct instanceof LivingEntity living && !(living instanceof Player)) {
            return actor(living);
        }
        if (direct instanceof IOwned owned) {
            return actor(owned.getTrueOwner());
        }
        if (direct instanceof OwnableEntity owned) {
            return actor(owned.m_269323_());
        }
        return actor(source.m_7639_());
    }

    private static @Nullable Attack actor(@Nullable Entity entity) {
        // Non-living, removed or flagged-level entities give no attack; a player is both caster
        // and owner.
        if (!(entity instanceof LivingEntity living) || living.m_213877_() || living.m_9236_().f_46443_) {
            return null;
        }
        if (living instanceof Player player) {
            return new Attack(player, player);
        }
        ServantAttackAttribution servant = ServantAttackAttribution.of(living);
        return servant == null ? null : new Attack(servant.servant(), servant.owner());
    }

    static boolean enemy(Attack attack, LivingEntity target) {
        // Caster and owner must share the target's level, neither may be the target, and neither
        // may be allied with it.
        return attack.owner().m_9236_() == target.m_9236_()
                && attack.caster().m_9236_() == target.m_9236_()
                && attack.caster() != target
                && attack.owner() != target
                && !MobUtil.areAllies(attack.caster(), target)
                && !MobUtil.areAllies(attack.owner(), target);
    }
}
