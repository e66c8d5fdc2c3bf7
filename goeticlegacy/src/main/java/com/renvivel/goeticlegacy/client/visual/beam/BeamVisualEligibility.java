/*
 * Decides whether a corrupted beam gets enhanced visuals. Only beams with itemBase set and an
 * owner qualify, and the owner's item must be recognized as the Axis Mundi staff. That item is the
 * one in use while the owner is using an item, and otherwise the wand that WandUtil finds.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.utils.goety.AxisMundiStaffHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class BeamVisualEligibility {
    static boolean enhanced(CorruptedBeam beam) {
        LivingEntity source = beam.getOptionalOwner().orElse(null);
        if (!beam.itemBase || source == null) {
            return false;
        }
        ItemStack item = source.m_6117_() ? source.m_21211_() : WandUtil.findWand(source);
        return AxisMundiStaffHelper.isAxisMundi(item);
    }

    private BeamVisualEligibility() {
    }
}
