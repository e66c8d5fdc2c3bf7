/*
 * Summoning rule whose robe check delegates to SageAccessoryRules.hasRobe.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;

import net.minecraft.world.entity.LivingEntity;

public final class StatueSummonRules {
    private StatueSummonRules() {
    }

    public static boolean hasSageRobe(LivingEntity wearer) {
        return SageAccessoryRules.hasRobe(wearer);
    }
}
