/*
 * Picks what the Sage's statue task aims at during combat. A legal attacker reported through
 * acceptedAttack wins for up to 100 ticks; otherwise the Sage's combat target is used, and a
 * targeted monolith redirects to its Apostle owner. While that Apostle has obsidianInvul above
 * zero, the returned objective becomes a qualifying AbstractObsidianMonolith near the Sage. The
 * choice is cached and recomputed every 10 ticks, or sooner when the encounter, its protection
 * flag or the objective's validity changes.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

final class SageStatueTaskTargets {
    private final SageEntity sage;
    /**
     * encounter is the entity being fought and objective is the one returned; they differ only
     * while the encounter is protected.
     */
    private UUID attackerId;
    private long attackedAt;
    private long refreshAt;
    private LivingEntity encounter;
    private LivingEntity objective;
    private boolean protectedEncounter;

    SageStatueTaskTargets(SageEntity sage) { this.sage = sage; }

    void acceptedAttack(LivingEntity attacker) {
        // Zeroing refreshAt forces the next target() call to recompute.
        if (!legal(attacker)) return;
        attackerId = attacker.m_20148_();
        attackedAt = sage.m_9236_().m_46467_();
        refreshAt = 0L;
    }

    @Nullable LivingEntity target() {
        if (!(sage.m_9236_() instanceof ServerLevel level) || !sage.m_6084_() || sage.m_213877_()
                || !sage.isCombatPhase()) { clear(); return null; }
        long now = level.m_46467_();
        LivingEntity desired = sage.combatTarget();
        if (attackerId != null) {
            Entity attacker = level.m_8791_(attackerId);
            // An attacker is forgotten once it is missing, illegal, or its record lies outside
            // 0..100 ticks; attacked at 1000, it still wins at 1100 and is dropped at 1101.
            if (now - attackedAt < 0L || now - attackedAt > 100L || !(attacker instanceof LivingEntity living) || !legal(living))
                attackerId = null;
            else desired = living;
        }
        if (desired instanceof AbstractObsidianMonolith column
                && column.getTrueOwner() instanceof Apostle owner && legal(owner)) desired = owner;
        if (!legal(desired)) desired = null;
        boolean protectedRefresh = desired instanceof Apostle owner && owner.obsidianInvul > 0;
        // If none of these conditions holds, the cached objective is reused unchanged.
        if (desired != encounter || protectedRefresh != protectedEncounter
                || now >= refreshAt || objective != null && !validObjective(objective)) {
            encounter = desired;
            protectedEncounter = protectedRefresh;
            refreshAt = now + 10L;
            if (protectedRefresh) {
                Apostle owner = (Apostle) desired;
                final double protectionRange = 96.0D;
                // Searches a box grown by 96 horizontally and 8 vertically around the Sage.
                // Monoliths for which sage.m_21574_().m_148306_ holds sort first, and ties are
                // broken by m_20280_.
                objective = level.m_6443_(AbstractObsidianMonolith.class,
                                sage.m_20191_().m_82377_(protectionRange, 8.0D, protectionRange),
                                column -> sage.isProtectionSourceTarget(column, owner, protectionRange) && legal(column))
                        .stream().min(Comparator
                                .comparingInt((AbstractObsidianMonolith column) ->
                                        sage.m_21574_().m_148306_(column) ? 0 : 1)
                                .thenComparingDouble(sage::m_20280_))
                        .orElse(null);
            } else {
                objective = desired;
            }
        }
        // Rechecked on every call, so an objective that became invalid between refreshes gives
        // null instead of a stale entity.
        return validObjective(objective) ? objective : null;
    }

    private boolean validObjective(@Nullable LivingEntity candidate) {
        // While the encounter is protected, only a monolith that still protects that same Apostle
        // qualifies.
        return legal(candidate) && (!protectedEncounter || encounter instanceof Apostle owner
                && candidate instanceof AbstractObsidianMonolith column
                && sage.isProtectionSourceTarget(column, owner, 96.0D));
    }

    private boolean legal(@Nullable LivingEntity candidate) {
        // Rejects the Sage itself, other levels, entities whose UUID lookup returns a different
        // instance, boxes not fully inside the border, and pairs where m_7307_ holds in either
        // direction. A monolith passes only while it protects an Apostle with obsidianInvul above
        // zero.
        if (candidate == null || candidate == sage || candidate.m_9236_() != sage.m_9236_() || !candidate.m_6084_()
                || candidate.m_213877_() || !candidate.m_142065_()
                || candidate instanceof Player player && (player.m_7500_() || player.m_5833_())
                || !(sage.m_9236_() instanceof ServerLevel server)
                || server.m_8791_(candidate.m_20148_()) != candidate
                // The candidate must lie fully inside the world border
                || (candidate.m_20191_().f_82288_ < server.m_6857_().m_61955_()
                || candidate.m_20191_().f_82291_ > server.m_6857_().m_61957_()
                || candidate.m_20191_().f_82290_ < server.m_6857_().m_61956_()
                || candidate.m_20191_().f_82293_ > server.m_6857_().m_61958_()
                || !sage.m_6779_(candidate) || sage.m_7307_(candidate) || candidate.m_7307_(sage))
                || candidate instanceof AbstractObsidianMonolith column
                && !(column.getTrueOwner() instanceof Apostle owner && owner.obsidianInvul > 0
                && sage.isProtectionSourceTarget(column, owner, 96.0D))) return false;
        // 9216 is 96 squared, the same 96 used as the protection range.
        return sage.m_20280_(candidate) <= 9216.0D;
    }

    void clear() { attackerId = null; objective = null; encounter = null; refreshAt = 0L; attackedAt = 0L; protectedEncounter = false; }
}
