/*
 * Supplies enhanced statue stats: health, armor and toughness come from the entities config for
 * each role, and ticks shortens timings by SPEED. Spearman and archer read one value whatever the
 * enhanced flag; shield guard, golem and cavalry switch to their enhanced or phase two entries.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.EntitiesBalanceConfig;

public final class StatuePhaseTwo {

    /**
     * Divisor that ticks applies to a timing when enhanced.
     */
    public static final double SPEED = 1.25;

    public static final int BURST_COUNT = 3;

    public static final int BURST_INTERVAL = 10;

    public static double health(StatueRole role, boolean enhanced) {
        EntitiesBalanceConfig config = Config.ENTITIES;
        return switch (role) {
            case SPEARMAN -> Config.read(config.statuesSpearmanHealth);
            case SHIELD_GUARD -> Config.read(enhanced
                    ? config.statuesEnhancedGuardHealth : config.statuesGuardHealth);
            case ARCHER -> Config.read(config.statuesArcherHealth);
            case GOLEM -> Config.read(enhanced
                    ? config.statuesEnhancedGolemHealth : config.statuesGolemHealth);
            // Cavalry uses the sage cavalry rider entries, with phase two values when enhanced.
            case CAVALRY -> Config.read(enhanced
                    ? config.sageCavalryRiderPhaseTwoHealth : config.sageCavalryRiderHealth);
        };
    }

    public static double armor(StatueRole role, boolean enhanced) {
        var config = Config.ENTITIES;
        return switch (role) {
            case SPEARMAN -> Config.read(config.statuesSpearmanArmor);
            case SHIELD_GUARD -> Config.read(enhanced
                    ? config.statuesEnhancedGuardArmor : config.statuesGuardArmor);
            case ARCHER -> Config.read(config.statuesArcherArmor);
            case GOLEM -> Config.read(enhanced
                    ? config.statuesEnhancedGolemArmor : config.statuesGolemArmor);
            case CAVALRY -> Config.read(enhanced
                    ? config.sageCavalryRiderPhaseTwoArmor : config.sageCavalryRiderArmor);
        };
    }

    public static double toughness(StatueRole role, boolean enhanced) {
        var config = Config.ENTITIES;
        return switch (role) {
            case SPEARMAN -> Config.read(config.statuesSpearmanToughness);
            case SHIELD_GUARD -> Config.read(enhanced
                    ? config.statuesEnhancedGuardToughness : config.statuesGuardToughness);
            case ARCHER -> Config.read(config.statuesArcherToughness);
            case GOLEM -> Config.read(enhanced
                    ? config.statuesEnhancedGolemToughness : config.statuesGolemToughness);
            case CAVALRY -> Config.read(enhanced
                    ? config.sageCavalryRiderPhaseTwoToughness : config.sageCavalryRiderToughness);
        };
    }

    /**
     * Enhanced timings are divided by 1.25 and rounded, with a floor of 1: 20 gives 16, 10 gives
     * 8, and both 1 and 0 give 1. When not enhanced the value is returned unchanged, including 0.
     */
    public static int ticks(int normal, boolean enhanced) {
        return enhanced ? Math.max(1, (int) Math.round(normal / SPEED)) : normal;
    }

    private StatuePhaseTwo() {
    }
}
