package com.renvivel.goeticlegacy.common.attribute;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.common.magic.spells.FeastSpell;
import com.Polarice3.Goety.common.magic.spells.abyss.SteamSpell;
import com.Polarice3.Goety.common.magic.spells.nether.BombardmentSpell;
import com.Polarice3.Goety.common.magic.spells.nether.MeteorShowerSpell;
import com.Polarice3.Goety.common.magic.spells.storm.SurgingSpell;
import com.renvivel.goeticlegacy.common.cards.GoldenCardKind;
import com.renvivel.goeticlegacy.common.cards.GoldenCardQuery;
import com.renvivel.goeticlegacy.common.cards.GoldenCardRules;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/// Fired-interval halving and the Dream card's cadence scaling for charging spells.
public final class SurgingCadence {
    /**
     * Matching is by exact class, so subclasses of these spells are never included.
     */
    private static final Set<Class<? extends IChargingSpell>> AUDITED_INTERVAL_SPELLS = Set.of(
            SurgingSpell.class,
            BombardmentSpell.class,
            MeteorShowerSpell.class,
            FeastSpell.class,
            SteamSpell.class
    );

    private SurgingCadence() {
    }

    /// Returns whether the live spell instance is one of the audited interval
    /// spells. Exact classes prevent subclasses from inheriting an
    /// unvalidated interval implementation.
    public static boolean applies(IChargingSpell spell) {
        return spell != null && AUDITED_INTERVAL_SPELLS.contains(spell.getClass());
    }

    /// Selects the interval for the existing each-fire counter.
    public static int select(int upstreamInterval, boolean currentCastFired, boolean surgingActive) {
        // Halving applies only when surging is active and this cast actually fired.
        return surgingActive && currentCastFired ? halve(upstreamInterval) : upstreamInterval;
    }

    /// Selects the interval assigned after a completed preparation animation.
    public static int preparation(int resolvedInterval, boolean surgingActive) {
        return surgingActive ? halve(resolvedInterval) : resolvedInterval;
    }

    private static int halve(int ticks) {
        // Rounds up, so 5 becomes 3, 4 becomes 2 and 1 stays 1. A positive interval never reaches
        // 0, and zero or negative values pass through unchanged.
        return ticks > 0 ? (ticks / 2) + (ticks % 2) : ticks;
    }

    /// Preparation transform; leaves the interval unchanged.
    public static int preparation(IChargingSpell spell, LivingEntity caster, int resolvedInterval) {
        return resolvedInterval;
    }

    /// Fired-cast transform; scales audited spells' intervals for players holding the Dream card.
    public static int select(IChargingSpell spell, LivingEntity caster, int upstreamInterval, boolean currentCastFired) {
        // Unfired casts, non-positive intervals, unaudited spells and non-player casters keep the
        // upstream interval.
        if (!currentCastFired || upstreamInterval <= 0 || !applies(spell) || !(caster instanceof Player player)) {
            return upstreamInterval;
        }
        if (!GoldenCardQuery.has(player, GoldenCardKind.DREAM, false)) {
            return upstreamInterval;
        }

        // The scaling uses the Dream card's multiplier and minimum tick count.
        return GoldenCardRules.scaleCadenceInterval(
                upstreamInterval,
                GoldenCardRules.dreamCadenceMultiplier(),
                GoldenCardRules.dreamCadenceMinTicks()
        );
    }
}
