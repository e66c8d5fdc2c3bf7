/*
 * Decides which player, if any, a hit should be credited to when a servant deals it, and returns
 * the servant with that player. `from` reads a damage source: a living attacker goes straight to
 * `of`, and otherwise the attacker and then the direct entity are walked up their owners until a
 * living entity turns up. `of` accepts only non-player servants on the server, then climbs the
 * owner chain with a visited set and a depth cap. It succeeds only on reaching a player in the
 * same level. `immediateOwner` is the single step that both walks share.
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

public record ServantAttackAttribution(LivingEntity servant, Player owner) {

    @Nullable
    public static ServantAttackAttribution from(DamageSource source) {
        // Damage of the DISMISSED type is never credited to anyone.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return null;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity livingAttacker) {
            return of(livingAttacker);
        }
        // A projectile or other non-living carrier is followed through its owners, so an arrow
        // fired by a servant resolves to that servant. If the attacker gives nothing, the direct
        // entity gets the same walk.
        ServantAttackAttribution attributed = throughCarrier(attacker);
        return attributed != null ? attributed : throughCarrier(source.m_7640_());
    }

    @Nullable
    public static ServantAttackAttribution of(LivingEntity candidate) {
        // A candidate must be a non-player that is not removed and is on the server side. It must
        // also be a servant by the helper's test, or an IOwned that ServantSchool tags explicitly.
        if (candidate instanceof Player || candidate.m_213877_() || candidate.m_9236_().f_46443_ || (!GoetyServantHelper.isAnyServant(candidate) && !(candidate instanceof IOwned && ServantSchool.explicitlyTagged(candidate)))) {
            return null;
        }
        Entity owner = immediateOwner(candidate);
        // An entity listed as its own owner is rejected.
        if (owner == null || owner.m_213877_() || owner.m_20148_().equals(candidate.m_20148_())) {
            return null;
        }
        if (owner instanceof Player player) {
            // The owner must be in the very same level object as the servant, otherwise no
            // attribution is made.
            return player.m_9236_() == candidate.m_9236_() ? new ServantAttackAttribution(candidate, player) : null;
        }

        // Walk the owner chain up to a player, bailing out on cycles or removed owners.
        HashSet<UUID> visited = new HashSet<>();
        // Seeding the set with the candidate stops a chain that loops back to it.
        visited.add(candidate.m_20148_());
        // Depth starts at 1 because the first owner is already in hand, so at most 15 owners are
        // checked before giving up.
        for (int depth = 1; owner != null && depth < 16; depth++, owner = immediateOwner(owner)) {
            // A UUID already in the set means a cycle. A removed owner also ends the chain.
            if (!visited.add(owner.m_20148_()) || owner.m_213877_()) {
                return null;
            }
            if (owner instanceof Player player) {
                return player.m_9236_() == candidate.m_9236_() ? new ServantAttackAttribution(candidate, player) : null;
            }
        }
        return null;
    }

    @Nullable
    private static ServantAttackAttribution throughCarrier(@Nullable Entity carrier) {
        HashSet<UUID> visited = new HashSet<>();
        // The walk stops at the first living entity and hands it to `of`. A living carrier that
        // fails `of` ends the search with null instead of walking on.
        for (int depth = 0; carrier != null && depth < 16; depth++, carrier = immediateOwner(carrier)) {
            if (carrier instanceof LivingEntity livingCarrier) {
                return of(livingCarrier);
            }
            // This catches non-living cycles, such as a projectile that is its own owner.
            if (!visited.add(carrier.m_20148_())) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private static Entity immediateOwner(Entity entity) {
        // Projectile is tested first, so a projectile that also implements IOwned resolves through
        // its projectile owner. Any RuntimeException from an owner lookup counts as having no
        // owner.
        try {
            if (entity instanceof Projectile projectile) {
                return projectile.m_19749_();
            }
            if (entity instanceof IOwned owned) {
                return owned.getTrueOwner();
            }
            if (entity instanceof OwnableEntity ownable) {
                return ownable.m_269323_();
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
