/*
 * Holds damage and armor query helpers; the only public check forwards a DamageSource to
 * GoetyOnlyMagicDamageSet.
 */
package com.renvivel.goeticlegacy.utils.query;

import com.renvivel.goeticlegacy.common.spell.damage.GoetyOnlyMagicDamageSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;

public class ArmorUtils {

    private static final String HOLY_ARMOR_CLASS =
            "com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem";
    private static final String UNHOLY_ARMOR_CLASS =
            "com.renvivel.goeticlegacy.common.item.armor.UnholyArmorItem";

    /**
     * The result is exactly that of GoetyOnlyMagicDamageSet.matches; nothing here inspects the
     * source itself.
     */
    public static boolean isMagicDamage(DamageSource source) {
        return GoetyOnlyMagicDamageSet.matches(source);
    }
    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }
}
