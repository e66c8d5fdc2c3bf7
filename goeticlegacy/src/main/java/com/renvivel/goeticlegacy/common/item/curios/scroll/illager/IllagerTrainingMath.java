/*
 * Turns an illager training count into reward values and a squad size into tiered squad bonuses.
 * rewards builds a weight that shrinks for each further group of ten and scales
 * base-plus-per-weight settings by it. next reports the gain from one more count, and the squad
 * methods each pick one of three configured tiers.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll.illager;

import com.renvivel.goeticlegacy.Config;

public final class IllagerTrainingMath {
    private IllagerTrainingMath() {
    }

    public record Rewards(double playerDamage, double playerHealth,
                          double spellDamage, double servantDamage) {
    }

    /**
     * Example: a count of 25 gives a weight of 10*1 + 10*0.5 + 5*0.25 = 16.25; the weight stays
     * below 20 however large the count gets.
     */
    public static Rewards rewards(int count) {
        if (count <= 0) return new Rewards(0.0D, 0.0D, 0.0D, 0.0D);
        // Every further group of ten counts half as much as the one before.
        double weight = 0.0D;
        int remaining = count;
        double contribution = 1.0D;
        // The contribution > 0 check ends the loop once repeated halving underflows to zero.
        while (remaining > 0 && contribution > 0.0D) {
            int group = Math.min(10, remaining);
            weight += group * contribution;
            remaining -= group;
            contribution *= 0.5D;
        }
        return new Rewards(
                Config.read(Config.SCROLLS.illagerTrainingBaseDamage)
                        + Config.read(Config.SCROLLS.illagerTrainingDamagePerWeight) * weight,
                Config.read(Config.SCROLLS.illagerTrainingBaseHealth)
                        + Config.read(Config.SCROLLS.illagerTrainingHealthPerWeight) * weight,
                Config.read(Config.SCROLLS.illagerTrainingBaseSpellDamage)
                        + Config.read(Config.SCROLLS.illagerTrainingSpellDamagePerWeight) * weight,
                Config.read(Config.SCROLLS.illagerTrainingBaseServantDamage)
                        + Config.read(Config.SCROLLS.illagerTrainingServantDamagePerWeight) * weight);
    }

    /**
     * A negative count is treated as 0, so next(-5) equals rewards(1); next(10) shows the weight
     * rising from 10 to 10.5.
     */
    public static Rewards next(int count) {
        Rewards current = rewards(count);
        Rewards next = rewards(Math.max(0, count) + 1);
        return new Rewards(
                next.playerDamage - current.playerDamage,
                next.playerHealth - current.playerHealth,
                next.spellDamage - current.spellDamage,
                next.servantDamage - current.servantDamage);
    }

    /**
     * Fewer than 3 members gives 0, 3 to 5 the first tier, 6 to 9 the second, and 10 or more the
     * third; squadResistance uses the same thresholds.
     */
    public static double squadDamage(int members) {
        return members >= 10 ? Config.read(Config.SCROLLS.illagerSquadDamage10)
                : members >= 6 ? Config.read(Config.SCROLLS.illagerSquadDamage6)
                : members >= 3 ? Config.read(Config.SCROLLS.illagerSquadDamage3) : 0.0D;
    }

    public static double squadResistance(int members) {
        return members >= 10 ? Config.read(Config.SCROLLS.illagerSquadResistance10)
                : members >= 6 ? Config.read(Config.SCROLLS.illagerSquadResistance6)
                : members >= 3 ? Config.read(Config.SCROLLS.illagerSquadResistance3) : 0.0D;
    }
}
