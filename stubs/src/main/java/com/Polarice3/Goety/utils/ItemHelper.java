// Stand-in for the Goety mod's com.Polarice3.Goety.utils.ItemHelper (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import net.minecraft.world.entity.LivingEntity;

public class ItemHelper {
    // The malefic helm is not part of the stand-in, so nobody wears it.
    public static boolean hasMaleficHelm(LivingEntity entity) {
        return false;
    }
}
