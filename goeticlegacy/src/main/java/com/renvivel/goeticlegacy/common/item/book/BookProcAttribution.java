/*
 * Decides whether a damage event may trigger a book effect, and credits it to a caster and an
 * owning player. eligible filters the hit itself. attack goes from the direct damage entity to an
 * Attack, falling back to the source's m_7639_. enemy checks that the target shares a level with
 * both parties and is allied with neither. A null from attack means no creditable actor was found.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

final class BookProcAttribution {
    /**
     * caster dealt the hit and owner is the credited player; both are the same player when a
     * player attacks directly.
     */
    record Attack(LivingEntity caster, Player owner) { }

    private BookProcAttribution() { }

    static boolean eligible(LivingEntity target, DamageSource source, float damage) {
        // Requires a non-client level, a target passing m_6084_ and not m_213877_, positive finite
        // damage, canProc on the source, and no true damage currently being applied to the target.
        return !target.m_9236_().f_46443_
                && target.m_6084_()
                && !target.m_213877_()
                && damage > 0.0F
                && Float.isFinite(damage)
                && NightCubeSummonUtil.canProc(source)
                && !TrueDamageUtils.isApplyingTrueDamage(target);
    }

    @Nullable
    static Attack attack(DamageSource source) {
        var direct = source.m_7640_();
        // Projectiles are credited to their m_19749_ entity, not to themselves.
        if (direct instanceof Projectile projectile) {
            return actor(projectile.m_19749_());
        }
        // Non-player living entities go straight to actor. A player as the direct entity falls
        // through to the ownership checks and then to m_7639_.
        if (direct instanceof LivingEntity entity && !(entity instanceof Player)) {
            return actor(entity);
        }
        if (direct instanceof IOwned owned) {
            return actor(owned.getTrueOwner());
        }
        if (direct instanceof OwnableEntity ownable) {
            return actor(ownable.m_269323_());
        }

        // Fallback for a null direct entity or one that matched none of the cases above.
        return actor(source.m_7639_());
    }

    @Nullable
    private static Attack actor(@Nullable Entity entity) {
        // Non-living, m_213877_, or client-side entities give no attribution.
        if (!(entity instanceof LivingEntity living) || living.m_213877_() || living.m_9236_().f_46443_) {
            return null;
        }
        if (living instanceof Player player) {
            return new Attack(player, player);
        }

        // Other living entities count only when ServantAttackAttribution resolves them to a
        // servant and owner.
        var servant = ServantAttackAttribution.of(living);
        return servant == null ? null : new Attack(servant.servant(), servant.owner());
    }

    static boolean enemy(Attack attacker, LivingEntity target) {
        // Caster and owner must both share the target's level, neither may be the target, and
        // neither may be allied with it according to MobUtil.areAllies.
        return attacker.owner().m_9236_() == target.m_9236_()
                && attacker.caster().m_9236_() == target.m_9236_()
                && attacker.caster() != target
                && attacker.owner() != target
                && !MobUtil.areAllies(attacker.caster(), target)
                && !MobUtil.areAllies(attacker.owner(), target);
    }
}
