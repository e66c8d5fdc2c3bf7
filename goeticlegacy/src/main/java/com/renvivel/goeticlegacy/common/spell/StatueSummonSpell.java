/*
 * Shares cast timing, summon limits, servant counting, recall handling and post-summon steps among
 * statue summon spells, each of which only supplies a timing config and a recall kind. The recall
 * kind drives the choice of limit, the predicate that decides which owned statues count, and
 * SummonDownDuration. Subclasses are expected to call recallIfRequested first, then use
 * hasCapacity before each spawn and summonBuffLevel for potency, and finish with completeSummon.
 * Cast duration and cooldown are read from timing() and cannot be overridden.
 */
package com.renvivel.goeticlegacy.common.spell;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.SummonSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusRecall;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.config.FocusConfig;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Shared gating and completion logic for the statue families. */
public abstract class StatueSummonSpell extends SummonSpell {
    protected abstract FocusConfig.StatueSummon timing();

    protected abstract StatueFocusRecall.Kind recallKind();

    @Override
    public final int defaultCastDuration() {
        return Config.read(timing().castDurationTicks);
    }

    @Override
    public final int defaultSpellCooldown() {
        return Config.read(timing().cooldownTicks);
    }

    public final int SummonDownDuration() {
        // Guards get 300; both CAVALRY and GOLEM get 600.
        return recallKind() == StatueFocusRecall.Kind.GUARDS ? 300 : 600;
    }

    public final int summonLimit() {
        var player = Config.ENTITIES.playerServants;
        // The switch covers all three kinds with no default, so each kind reads its own config
        // limit.
        var limit = switch (recallKind()) {
            case GUARDS -> player.regularSummonLimit;
            case CAVALRY -> player.cavalrySummonLimit;
            case GOLEM -> player.golemSummonLimit;
        };
        return Config.read(limit);
    }

    public final Predicate<LivingEntity> summonPredicate() {
        return entity -> {
            // Core-marked statues never count against the summon limit.
            if (!(entity instanceof StatueEntity statue)
                    || CoreGuards.marked(statue)) {
                return false;
            }
            // Guards are any statue that is not cavalry and not a golem; cavalry is matched by
            // type alone, whatever its role.
            return switch (recallKind()) {
                case GUARDS -> !(statue instanceof SageCavalryEntity)
                        && statue.role() != StatueRole.GOLEM;
                case CAVALRY -> statue instanceof SageCavalryEntity;
                case GOLEM -> !(statue instanceof SageCavalryEntity)
                        && statue.role() == StatueRole.GOLEM;
            };
        };
    }

    protected final boolean hasCapacity(ServerLevel level, Player player) {
        int limit = summonLimit();
        // A limit of zero or less blocks summoning outright.
        if (limit <= 0) return false;
        int active = 0;
        Predicate<LivingEntity> matches = summonPredicate();
        // Counts living entities whose true owner is this player and that match the predicate,
        // returning false as soon as the count reaches the limit. For example, with a limit of 3,
        // two matching servants give true and a third gives false.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living
                    && living.m_6084_()
                    && entity instanceof IOwned owned
                    && owned.getTrueOwner() == player
                    && matches.test(living)
                    && ++active >= limit) return false;
        }
        return true;
    }

    protected final int summonBuffLevel(LivingEntity caster, SpellStat stats) {
        // Potency is withheld while hasSummonDown is true, otherwise it comes from
        // StatueFocusSummoner.buffLevel.
        return hasSummonDown(caster)
                ? 0
                : StatueFocusSummoner.buffLevel(caster, stats);
    }

    public final void commonResult(
            ServerLevel level, LivingEntity caster) {
        // Recalls this family's statues only for a player in either of the two checked states;
        // other casters are ignored.
        if (caster instanceof Player player && (player.m_6144_() || player.m_6047_())) {
            StatueFocusRecall.recall(level, player, recallKind());
        }
    }

    protected final boolean recallIfRequested(ServerLevel level, Player player) {
        if (player.m_6144_() || player.m_6047_()) {
            // Returning true tells the caller to stop, since the cast was used for the recall.
            commonResult(level, player);
            return true;
        }
        return false;
    }

    protected final void completeSummon(
            Player player, List<? extends StatueEntity> servants) {
        // An empty list leaves the caster untouched: no sap, no target, no advancement and no
        // summon-down.
        if (servants.isEmpty()) return;
        for (StatueEntity servant : servants) {
            SummonSap(player, servant);
            setTarget(player, servant);
            summonAdvancement(player, servant);
        }
        // Applied once per cast after all servants are processed, not once per servant.
        SummonDown(player);
    }
}
