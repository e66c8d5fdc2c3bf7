// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.armor.ISoulDiscount (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items.armor;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public interface ISoulDiscount {
    default int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        return 0;
    }
}
