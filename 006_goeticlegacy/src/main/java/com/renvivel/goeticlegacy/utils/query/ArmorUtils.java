package com.renvivel.goeticlegacy.utils.query;

import com.renvivel.goeticlegacy.common.spell.damage.GoetyOnlyMagicDamageSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Utility to query armor item types and damage sources.
 * Provides damage classification helpers.
 */
public class ArmorUtils {
    
    /**
     * Parses a full "namespace:path" string.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.parse(path); }
    
    // ===========================================
    // ARMOR CLASS NAMES
    // ===========================================
    
    /**
     * Fully qualified class name of the holy armor item
     */
    private static final String HOLY_ARMOR_CLASS = "com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem";
    
    /**
     * Fully qualified class name of the unholy armor item
     */
    private static final String UNHOLY_ARMOR_CLASS = "com.renvivel.goeticlegacy.common.item.armor.UnholyArmorItem";
    
    // ===========================================
    // DAMAGE CLASSIFICATION
    // ===========================================
    
    /**
     * Checks if damage source is magic damage according to GoetyOnlyMagicDamageSet
     */
    public static boolean isMagicDamage(DamageSource damageSource) {
        // Delegates entirely to GoetyOnlyMagicDamageSet, so what counts as magic is decided there.
        return GoetyOnlyMagicDamageSet.matches(damageSource);
    }
}
