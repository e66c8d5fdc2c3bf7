/*
 * Pure arithmetic behind the Geomancy effects. Curve turns a level into defense and magic gains
 * for the three buff tiers, linear formulas give the debuff factors, and the level rules decide
 * how Deterioration and Star Fracture grow on each hit. A Star hit yields a Segment that can be
 * saved to NBT and stepped down with next.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import net.minecraft.nbt.CompoundTag;

/** Pure helpers for the Geomancy effects and the Star segment model. */
public final class GeomancyStatusMath {
    private GeomancyStatusMath() {}

    /**
     * GeomancyStatusEffect applies defense to both the BUFF_ARMOR and BUFF_TOUGHNESS modifiers;
     * percentageDefense turns it from a flat addition into a MULTIPLY_TOTAL fraction.
     */
    public record BuffStats(double defense, double magic, boolean percentageDefense) {}

    /** Exponential curve normalized to 1.0 at the reference level. */
    public record Curve(
            double decay,
            double referenceLevel,
            double skinDefense,
            double crystalDefense,
            double crystalMagic,
            double arcaneDefense,
            double arcaneMagic
    ) {
        public static final Curve PROPOSAL = new Curve(2.0, 5.0, 10, 7.5, 0.75, 0.5, 1.5);

        public Curve {
            // decay and referenceLevel are divisors in at and magicAt, so both must be finite and
            // positive.
            if (!Double.isFinite(decay) || decay <= 0.0 || !Double.isFinite(referenceLevel) || referenceLevel <= 0.0)
                throw new IllegalArgumentException("invalid curve shape");
            for (double value : new double[]{skinDefense, crystalDefense, crystalMagic, arcaneDefense, arcaneMagic}) {
                if (!Double.isFinite(value) || value < 0.0)
                    throw new IllegalArgumentException("invalid curve gain");
            }
        }

        public double at(int level) {
            if (level <= 0) return 0.0;
            // Computes (1 - e^(-level/decay)) / (1 - e^(-reference/decay)); with PROPOSAL, level 1
            // gives about 0.43, level 5 gives 1.0 and level 10 about 1.08.
            return (-Math.expm1(-Math.max(0, level) / decay))
                    / (-Math.expm1(-referenceLevel / decay));
        }

        public double magicAt(int level) {
            if (level <= 0) return 0.0;
            // The tail adds at most decay, so with PROPOSAL magicAt(1) is 0.2 and high levels
            // approach (10 + 2) / 5 = 2.4.
            return magicGrowth(level) / magicGrowth(referenceLevel);
        }

        private double magicGrowth(double level) {
            // Linear up to level 10, then a saturating exponential tail.
            return Math.min(level, 10.0) - decay * Math.expm1(-Math.max(0.0, level - 10.0) / decay);
        }

        public BuffStats buff(int focusTier, int level) {
            double f = at(level);
            return switch (focusTier) {
                case 0 -> new BuffStats(skinDefense * f, 0.0, false);
                case 1 -> new BuffStats(crystalDefense * f, crystalMagic * magicAt(level), false);
                case 2 -> new BuffStats(arcaneDefense * f, arcaneMagic * magicAt(level), true);
                default -> throw new IllegalArgumentException("unknown focus tier");
            };
        }

        public BuffStats sageBuff(int focusTier, int level, double share) {
            // buff runs first, so an unknown tier throws before the share is checked.
            BuffStats base = buff(focusTier, level);
            if (!Double.isFinite(share) || share < 0.0)
                throw new IllegalArgumentException("invalid Sage share");
            if (focusTier == 0)
                return new BuffStats(base.defense() * (1.0 + share), 0.0, base.percentageDefense());
            // The added magic follows at, not magicAt. With share 0.5, PROPOSAL Crystallization 5
            // gets defense 11.25 and magic 0.75 + 0.375 = 1.125.
            double referenceMagic = focusTier == 1 ? crystalMagic : arcaneMagic;
            return new BuffStats(base.defense() * (1.0 + share),
                    base.magic() + share * referenceMagic * at(level),
                    base.percentageDefense());
        }
    }

    public static double deteriorationSpeed(int level) {
        // Clamped at zero, so level 4 and above gives 0 instead of a negative factor.
        return Math.max(0.0, 1.0 - 0.25 * Math.max(0, level));
    }

    public static double deteriorationDamage(int level) {
        return 1.0 + 0.50 * Math.max(0, level);
    }

    public static double starDefense(int level) {
        return Math.max(0.0, 1.0 - 0.20 * Math.max(0, level));
    }

    public static int deteriorationLevel(int oldLevel, GeomancyHitRules rules, double roll) {
        // A first hit always gives level 1; later hits add a level only below maxLevel and when
        // roll is under the upgrade chance.
        if (oldLevel == 0) return 1;
        return oldLevel + (oldLevel < rules.maxLevel()
                && roll < rules.deteriorationUpgradeChance() ? 1 : 0);
    }

    public record StarHit(Segment segment, int remainingTicks) {}

    public static StarHit starHit(int oldLevel, int remaining, int scheduled,
                                  GeomancyHitRules rules, double roll) {
        // Example: oldLevel 2, remaining 30, scheduled 50, no refreshStar and a winning roll give
        // Segment(3, 50) with 30 ticks remaining. A first hit or refreshStar restarts both values
        // at starTicks.
        boolean upgrade = oldLevel > 0 && oldLevel < rules.maxLevel()
                && roll < rules.starUpgradeChance();
        int level = oldLevel == 0 ? 1 : oldLevel + (upgrade ? 1 : 0);
        boolean restart = oldLevel == 0 || rules.refreshStar();
        return new StarHit(new Segment(level, restart ? rules.starTicks() : Math.max(remaining, scheduled)),
                restart ? rules.starTicks() : remaining);
    }

    public record Segment(int level, int scheduledTicks) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Version", 1);
            tag.m_128405_("Level", level);
            tag.m_128405_("Scheduled", scheduledTicks);
            return tag;
        }

        public static Segment load(CompoundTag tag) {
            // Returns null for any other version or for a non-positive level or tick count.
            return tag.m_128451_("Version") == 1
                    && tag.m_128451_("Level") > 0
                    && tag.m_128451_("Scheduled") > 0
                    ? new Segment(tag.m_128451_("Level"), tag.m_128451_("Scheduled")) : null;
        }

        public Segment next() {
            // Each step halves the ticks with integer division and drops one level: (3, 50)
            // becomes (2, 25), then (1, 12), then null.
            int half = scheduledTicks / 2;
            return level > 1 && half > 0 ? new Segment(level - 1, half) : null;
        }
    }
}
