package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.entities.IOwned;

import net.minecraft.world.entity.Entity;

public final class TemporarySummonUtil {
    private TemporarySummonUtil() {}

    /**
     * Checks if an entity is a temporary summon (either Goety IOwned with lifespan or Iron's Spells IMagicSummon).
     * 
     * @param entity The entity to check
     * @return true if entity is a temporary summon, false otherwise
     */
    public static boolean isTemporarySummon(Entity entity) {
        // Check Goety IOwned
        if (entity instanceof IOwned owned) {
            // Either a lifespan flag or a positive remaining lifespan marks an owned entity as
            // temporary.
            if (owned.hasLifespan() || owned.getLifespan() > 0) {
                return true;
            }
        }
        
        // Check Iron's Spells IMagicSummon
        return isIronSpellsMagicSummon(entity);
    }
    
    /**
     * Checks if an entity is an Iron's Spells magic summon using reflection to safely check the interface.
     * This allows the mod to work whether or not Iron's Spells is installed.
     * 
     * @param entity The entity to check
     * @return true if entity implements IMagicSummon, false otherwise
     */
    public static boolean isIronSpellsMagicSummon(Entity entity) {
        try {
            // A null entity yields false here, because isInstance returns false for null.
            Class<?> interfaceClass = Class.forName("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon");
            return interfaceClass.isInstance(entity);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
