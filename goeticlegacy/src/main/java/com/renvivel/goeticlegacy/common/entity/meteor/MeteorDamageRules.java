package com.renvivel.goeticlegacy.common.entity.meteor;

/** Maximum-health percentage damage for meteor hits. */
public final class MeteorDamageRules {
    private MeteorDamageRules() {}

    /** Ordinary and pure portions of the covered maximum health. */
    public record Percent(double ordinary, double pure) {}

    /** Direct tier-2 hits: 2% ordinary and 1% pure for players, 2.5% pure for other entities. */
    public static Percent percent(double maxHealth, int tier, double shapeCoverage, boolean direct, boolean playerTarget) {
        // Any indirect hit, any tier other than 2, or a non-finite or non-positive health or
        // coverage gives zero for both portions.
        if (!direct || tier != 2 || !Double.isFinite(maxHealth) || maxHealth <= 0.0
                || !Double.isFinite(shapeCoverage) || shapeCoverage <= 0.0) {
            return new Percent(0.0, 0.0);
        }
        // Coverage above 1 is capped. For example, 200 max health at 0.5 coverage covers 100, so a
        // player takes 2 ordinary and 1 pure, and any other entity takes 2.5 pure.
        double covered = maxHealth * Math.min(1.0, shapeCoverage);
        return playerTarget
                ? new Percent(covered * 0.02, covered * 0.01)
                : new Percent(0.0, covered * 0.025);
    }
}
