/*
 * Finds the living owner behind a damage source or an entity, and gives null when none can be
 * found.
 */
package com.renvivel.goeticlegacy.utils.entity;

import com.Polarice3.Goety.api.entities.IOwned;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;

public final class ServantOwnerUtils {
    private ServantOwnerUtils() {
    }

    public static LivingEntity resolveOwner(DamageSource source) {
        if (source == null) return null;
        // The entity from m_7639_ is tried first; m_7640_ is checked only when that gives no
        // owner.
        LivingEntity owner = resolveOwner(source.m_7639_());
        if (owner != null) return owner;
        return resolveOwner(source.m_7640_());
    }

    public static LivingEntity resolveOwner(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof IOwned owned) {
            try {
                // For IOwned entities, getMasterOwner wins over getTrueOwner; a RuntimeException
                // from either is swallowed and the next lookup runs.
                LivingEntity masterOwner = owned.getMasterOwner();
                if (masterOwner != null) return masterOwner;
            } catch (RuntimeException ignored) {
            }

            try {
                LivingEntity trueOwner = owned.getTrueOwner();
                if (trueOwner != null) return trueOwner;
            } catch (RuntimeException ignored) {
            }
        }
        // Reached when the entity is not IOwned, or when both IOwned lookups gave null or threw.
        if (entity instanceof OwnableEntity ownable) {
            try {
                return ownable.m_269323_();
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }
}
