// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ItemHelper (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.common.items.ModItems;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class ItemHelper {
    /** Whether the entity wears the malefic helm in its head armor slot. */
    public static boolean hasMaleficHelm(LivingEntity entity) {
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.MALEFIC_HELM.get());
    }
}
