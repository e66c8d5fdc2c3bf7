/*
 * Assigns each block of a tower to a region index from 0 to 5, and turns a bitmask of regions into
 * a fraction in tenths. Region 1 is every block 6 or more above the origin. Region 0 is the
 * central 3x3 column. Regions 2 through 5 belong to whichever WEAK_POINTS corner is nearest in
 * x/z. ALL sets all six region bits.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;

import net.minecraft.core.BlockPos;

public final class SageTowerStructure {
    public static final int ALL = 0b111111;

    private SageTowerStructure() {
    }

    public static int region(EncounterPrefabRequest request, BlockPos position) {
        // Boss and player v2 templates both get the same m_6630_(2) origin offset that
        // version2Permit applies to their anchors.
        boolean thick = SageArcaneTowerTemplate.version2(
                request.templateId(), request.templateHash(), false)
                || SageArcaneTowerTemplate.version2(
                request.templateId(), request.templateHash(), true);
        return region(thick ? request.origin().m_6630_(2) : request.origin(), position);
    }

    public static int region(BlockPos origin, BlockPos position) {
        BlockPos local = position.m_121996_(origin);
        // The height test runs first, so blocks high in the central column still count as region
        // 1.
        if (local.m_123342_() >= 6) {
            return 1;
        }
        if (local.m_123341_() >= 2 && local.m_123341_() <= 4
                && local.m_123343_() >= 2 && local.m_123343_() <= 4) {
            return 0;
        }
        int nearest = 0;
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < SageArcaneTowerTemplate.WEAK_POINTS.size(); i++) {
            BlockPos anchor = SageArcaneTowerTemplate.WEAK_POINTS.get(i);
            double d = Math.pow(local.m_123341_() - anchor.m_123341_(), 2.0)
                    + Math.pow(local.m_123343_() - anchor.m_123343_(), 2.0);
            // Because of the strict comparison, ties keep the lower index. For example, local (3,
            // y, 0) is 9 away from both (0,0) and (6,0), so it resolves to index 0, which is
            // region 2.
            if (d < distance) {
                distance = d;
                nearest = i;
            }
        }
        return nearest + 2;
    }

    /**
     * Bit 0 is worth 2 tenths, bit 1 is worth 4, and each of bits 2 through 5 is worth 1. Bits
     * above these are ignored. ALL therefore gives 2 + 4 + 4 = 10, which is 1.0.
     */
    public static float fraction(int mask) {
        int tenths = ((mask & 0b1) != 0 ? 2 : 0)
                + ((mask & 0b10) != 0 ? 4 : 0)
                + Integer.bitCount(mask & 0b111100);
        return tenths / 10.0F;
    }
}
