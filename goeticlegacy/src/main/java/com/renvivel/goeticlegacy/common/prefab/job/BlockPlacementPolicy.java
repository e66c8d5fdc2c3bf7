/*
 * Placement policies, each answering whether it needs full-box protection, which planned blocks it
 * includes, and whether it overwrites whatever currently occupies a target.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;

public enum BlockPlacementPolicy {
    FORCE_OVERWRITE,
    CHECK_THEN_OVERWRITE,
    CLEAR_ALL_THEN_OVERWRITE,
    CLEAR_INTERIOR_THEN_OVERWRITE,
    CLEAR_AREA_THEN_BUILD,
    OVERWRITE_NON_AIR,
    REQUIRE_EMPTY_NON_AIR;

    public boolean requiresFullBoxProtection() {
        return this == CLEAR_AREA_THEN_BUILD || this == OVERWRITE_NON_AIR || this == REQUIRE_EMPTY_NON_AIR;
    }

    public boolean includesBlock(PlannedBlock block) {
        // The three protecting policies keep only blocks whose state fails m_60795_(); every other
        // policy keeps all blocks.
        return !requiresFullBoxProtection() || !block.state().m_60795_();
    }

    public boolean overwritesCurrentTarget() {
        return this == FORCE_OVERWRITE || this == CLEAR_AREA_THEN_BUILD || this == OVERWRITE_NON_AIR;
    }
}
