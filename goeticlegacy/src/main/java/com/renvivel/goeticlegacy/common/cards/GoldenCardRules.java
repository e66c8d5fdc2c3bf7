package com.renvivel.goeticlegacy.common.cards;

import com.renvivel.goeticlegacy.Config;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class GoldenCardRules {

    /**
     * A fixed id, so this modifier keeps the same identity across loads.
     */
    public static final UUID REALITY_CASTING_RATE_UUID =
            UUID.fromString("4d28b51a-9a3f-4e61-a8d2-104c5f7b9e01");

    private GoldenCardRules() {}

    public static boolean isRealityAnchored(Player player) {
        return GoldenCardQuery.has(player, GoldenCardKind.REALITY, true);
    }

    public static boolean isDreamSlowImmune(Player player) {
        return GoldenCardQuery.has(player, GoldenCardKind.DREAM, true);
    }

    // -------- Reversed Dream: ignore block-stuck checks ----------------

    /**
     * {@code true} when a Dream Reversed card is held and ignoring block-stuck checks is
     * enabled in the config.
     */
    public static boolean ignoresBlockStuck(Player player) {
        return isDreamSlowImmune(player)
                && Config.read(Config.CARDS.golden.dreamReversedIgnoreBlockStuck);
    }

    // -------- Config-backed upright bonuses --------------------------------

    /** Reality Upright: flat casting-rate bonus from config. */
    public static double realityCastingRateBonus() {
        return Math.max(0.0, Config.read(Config.CARDS.golden.realityUprightCastingRateBonus));
    }

    /** Dream Upright cadence multiplier, clamped to 0.1..1. */
    public static double dreamCadenceMultiplier() {
        double v = Config.read(Config.CARDS.golden.dreamUprightCadenceMultiplier);
        return Math.max(0.1, Math.min(1.0, v));
    }

    public static int dreamCadenceMinTicks() {
        // The floor is at least one tick, whatever the config holds.
        return Math.max(1, Config.read(Config.CARDS.golden.dreamUprightCadenceMinTicks));
    }

    /** Eternity Upright soul-return fraction (sanitized; invalid -> 0). */
    public static double eternitySoulReturnFraction() {
        return clampSoulReturnFraction(Config.read(Config.CARDS.golden.eternityUprightSoulReturnFraction));
    }

    /**
     * Splits one soul loss into the whole souls returned and the remaining net loss, carrying
     * the fractional remainder over to the next call.
     */
    public static SoulReturnStep computeSoulReturnStep(int loss, double fraction, double carry) {
        // An out-of-range fraction becomes 0..0.8, and a NaN, infinite or negative carry becomes
        // 0.
        double f = clampSoulReturnFraction(fraction);
        double c = Double.isFinite(carry) && carry > 0 ? carry : 0.0D;
        // With no loss or no fraction, nothing is returned and the carry passes through unchanged.
        // A negative loss reports as 0.
        if (loss <= 0 || f <= 0.0) {
            return new SoulReturnStep(Math.max(0, loss), 0, c);
        }
        // Example: loss 3, fraction 0.5, carry 0 gives owed 1.5, returned 1, net 2, carry 0.5. A
        // following loss of 1 then gives owed 1.0, returned 1, net 0.
        double owed = loss * f + c;
        // The epsilon keeps a value like 0.9999999 counting as a whole soul. The min never returns
        // more souls than were lost.
        int returnedUnits = Math.min(loss, (int) Math.floor(owed + 1e-9D));
        double nextCarry = Math.max(0.0, owed - returnedUnits);
        // Tiny leftovers are snapped to zero so they cannot build up.
        if (nextCarry < 1e-9D) {
            nextCarry = 0.0;
        }
        return new SoulReturnStep(loss - returnedUnits, returnedUnits, nextCarry);
    }

    public static double clampSoulReturnFraction(double fraction) {
        if (!Double.isFinite(fraction) || fraction <= 0.0) {
            return 0.0;
        }
        // NaN, infinite and non-positive values become 0; anything above 0.8 is capped.
        return Math.min(0.8, fraction);
    }

    public record SoulReturnStep(int netLoss, int returned, double carryOut) {
    }

    // -------- Reversed Eternity cooldowns -------------------------------------------

    /** Reversed Eternity: Focus spell cooldown reduction (0..0.85). */
    public static double eternityFocusCooldownReduction() {
        double v = Config.read(Config.CARDS.golden.eternityReversedFocusCooldownReduction);
        return Math.max(0.0, Math.min(0.85, v));
    }

    /** Reversed Eternity: vanilla item cooldown reduction (0..0.85). */
    public static double eternityVanillaItemCooldownReduction() {
        double v = Config.read(Config.CARDS.golden.eternityReversedVanillaItemCooldownReduction);
        return Math.max(0.0, Math.min(0.85, v));
    }

    /**
     * Speed multiplier amount for a cooldown reduction {@code r}:
     * {@code amount = 1/(1-r)-1}, so {@code cd/(1+amount) = cd*(1-r)}.
     */
    public static double focusCooldownSpeedMultiplierAmount(double reduction) {
        // Capping at 0.85 keeps the divisor at least 0.15. Examples: r = 0.5 gives 1.0, and r =
        // 0.85 gives about 5.67.
        double r = Math.max(0.0, Math.min(0.85, reduction));
        if (r <= 0.0) {
            return 0.0;
        }
        return 1.0 / (1.0 - r) - 1.0;
    }

    /** Dream Upright: cadence interval with floor, never exceeds upstream or below min. */
    public static int scaleCadenceInterval(int upstream, double multiplier, int minTicks) {
        // Zero or negative intervals are returned unchanged.
        if (upstream <= 0) {
            return upstream;
        }
        double m = Math.max(0.1, Math.min(1.0, multiplier));
        int floor = Math.max(1, minTicks);
        // Rounds up, e.g. 5 * 0.5 = 2.5 becomes 3. The result never exceeds upstream, even when
        // minTicks is larger.
        int scaled = (int) Math.ceil(upstream * m);
        return Math.min(upstream, Math.max(floor, scaled));
    }

    /** Reversed Eternity: scales a vanilla item cooldown, never below one tick. */
    public static int scaleVanillaItemCooldown(int duration, double reduction) {
        if (duration <= 0) {
            return duration;
        }
        double r = Math.max(0.0, Math.min(0.85, reduction));
        if (r <= 0.0) {
            return duration;
        }
        // Example: 100 ticks at 0.85 becomes 15. Rounding up plus the floor keep a short cooldown
        // at least 1 tick.
        int scaled = duration - (int) Math.floor(duration * r);
        return Math.max(1, scaled);
    }

    /**
     * Effective attribute value with NEGATIVE modifiers ignored (mirrors vanilla's formula,
     * skipping {@code amount <= 0}).
     */
    public static double computeSpeedIgnoringNegativeModifiers(AttributeInstance instance) {
        double base = instance.m_22115_();
        // Order matters: additions build the base first, and both multiplier kinds read that sum.
        // Modifiers with amount 0 or below are skipped entirely.
        for (AttributeModifier mod : instance.m_22104_(AttributeModifier.Operation.ADDITION)) {
            if (mod.m_22218_() > 0) {
                base += mod.m_22218_();
            }
        }
        double out = base;
        for (AttributeModifier mod : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            if (mod.m_22218_() > 0) {
                // Each MULTIPLY_BASE adds base * amount without compounding. Base 0.1 with two
                // +0.5 modifiers gives 0.2.
                out += base * mod.m_22218_();
            }
        }
        for (AttributeModifier mod : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            if (mod.m_22218_() > 0) {
                // MULTIPLY_TOTAL compounds, so two +0.5 modifiers multiply by 2.25.
                out *= 1.0 + mod.m_22218_();
            }
        }
        return instance.m_22099_().m_6740_(out);
    }
}
