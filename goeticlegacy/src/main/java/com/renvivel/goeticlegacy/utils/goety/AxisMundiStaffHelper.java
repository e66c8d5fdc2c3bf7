package com.renvivel.goeticlegacy.utils.goety;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Holds Axis Mundi staff detection.
 */
public final class AxisMundiStaffHelper {
    private AxisMundiStaffHelper() {

    }

    /**
     * Confirms an item is the Axis Mundi staff.
     */
    public static boolean isAxisMundi(ItemStack staff) {
        // The empty check comes first so an empty stack never counts as the staff.
        return !staff.m_41619_() && staff.m_150930_(ModItems.AXIS_MUNDI.get());
    }

    /**
     * Checks either hand so the buffs work whether the staff is main-hand or shifted to off-hand.
     */
    public static boolean isCastingWithAxisMundi(LivingEntity caster) {
        // Main hand is checked first; either hand alone is enough to return true.
        return isAxisMundi(caster.m_21205_()) || isAxisMundi(caster.m_21206_());
    }
}
