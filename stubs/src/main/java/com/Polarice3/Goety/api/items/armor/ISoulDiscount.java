// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.armor.ISoulDiscount (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items.armor;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface ISoulDiscount {
    default int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        return 0;
    }

    /** Tooltip line naming the soul discount of this piece in the slot it is worn in. */
    default Component soulDiscountTooltip(ItemStack itemStack) {
        return Component.m_237110_("info.goety.armor.soul_discount",
                getSoulDiscount(LivingEntity.m_147233_(itemStack), itemStack));
    }
}
