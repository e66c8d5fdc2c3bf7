/*
 * Finds the player behind a damage source so a servant's damage can be credited to that owner.
 * from starts at the entity from m_7639_, walks non-living carriers through owner links until it
 * reaches a living entity, and passes that entity to of. of checks that the entity is a servant,
 * then follows owners up to a player on the same level. Both walks return null on a repeated UUID
 * or after MAX_OWNER_HOPS steps, and immediateOwner supplies each link.
 */
package com.renvivel.goeticlegacy.common.servant.effect;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.HashSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/** Links a damaging servant to the player that owns it. */
public record ServantAttackAttribution(LivingEntity servant, Player owner) {
    /**
     * If a player lies more links away than this, the result is null.
     */
    private static final int MAX_OWNER_HOPS = 16;

    /**
     * Returns the owner attribution for the source's servant, or null for unrelated, unowned,
     * dismissed, removed, cyclic, cross-level or over-depth relationships.
     */
    @Nullable
    public static ServantAttackAttribution from(DamageSource source) {
        if (source.m_276093_(ModDamageSource.DISMISSED)) return null;
        Entity attacker = source.m_7639_();
        // A living entity from m_7639_ is decided here and m_7640_ is never tried, so an
        // unattributable living attacker yields null.
        if (attacker instanceof LivingEntity living) return of(living);

        // Non-living carriers such as projectiles are traced through their owners.
        ServantAttackAttribution resolved = throughCarrier(attacker);
        // m_7640_ is traced only when the m_7639_ chain gives null, including when that entity is
        // null.
        return resolved != null ? resolved : throughCarrier(source.m_7640_());
    }

    @Nullable
    public static ServantAttackAttribution of(LivingEntity servant) {
        // Players are rejected, so a projectile fired directly by a player yields null once
        // throughCarrier reaches the player.
        if (servant instanceof Player || servant.m_213877_() || servant.m_9236_().f_46443_) return null;
        // An IOwned entity outside Goety's servant check counts only if its type carries a school
        // tag; native school predicates alone do not admit it.
        if (!(GoetyServantHelper.isAnyServant(servant)
                || servant instanceof IOwned && ServantSchool.explicitlyTagged(servant))) return null;

        HashSet<UUID> seen = new HashSet<>();
        int hops = 0;
        Entity current = servant;
        while (current != null && hops < MAX_OWNER_HOPS) {
            // A UUID seen twice means an owner cycle, and any removed link breaks the chain.
            if (!seen.add(current.m_20148_()) || current.m_213877_()) return null;
            if (current instanceof Player player) {
                // The result keeps the original servant rather than an intermediate one; e.g.
                // servant, then owning servant, then player gives (servant, player) at hops 2.
                return player.m_9236_() == servant.m_9236_()
                        ? new ServantAttackAttribution(servant, player) : null;
            }
            current = immediateOwner(current);
            hops++;
        }
        return null;
    }

    @Nullable
    private static ServantAttackAttribution throughCarrier(@Nullable Entity entity) {
        HashSet<UUID> seen = new HashSet<>();
        int hops = 0;
        while (entity != null && hops < MAX_OWNER_HOPS) {
            if (entity instanceof LivingEntity living) return of(living);
            if (!seen.add(entity.m_20148_())) return null;
            entity = immediateOwner(entity);
            hops++;
        }
        return null;
    }

    @Nullable
    private static Entity immediateOwner(Entity entity) {
        try {
            // Checks run in this order, so an entity that is both a Projectile and IOwned is
            // followed through its projectile owner.
            if (entity instanceof Projectile projectile) return projectile.m_19749_();
            if (entity instanceof IOwned owned) return owned.getTrueOwner();
            return entity instanceof OwnableEntity ownable ? ownable.m_269323_() : null;
        } catch (RuntimeException ignored) {
            // A failing owner lookup is treated as having no owner.
            return null;
        }
    }
}
