// Stand-in for the Goety mod's com.Polarice3.Goety.api.entities.IOwned (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.entities;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface IOwned {
    UUID getOwnerId();

    void setOwnerId(UUID ownerId);

    LivingEntity getTrueOwner();

    void setHostile(boolean hostile);

    boolean isHostile();

    default void setTrueOwner(LivingEntity owner) {
        this.setOwnerId(owner == null ? null : owner.m_20148_());
    }

    default LivingEntity getMasterOwner() {
        LivingEntity owner = this.getTrueOwner();
        int depth = 0;
        while (owner instanceof IOwned owned && owned.getTrueOwner() != null && owned.getTrueOwner() != owner && depth++ < 16) {
            owner = owned.getTrueOwner();
        }
        return owner;
    }

    default void setHasLifespan(boolean lifespan) {
    }

    default boolean hasLifespan() {
        return false;
    }

    default void setLifespan(int lifespan) {
    }

    default int getLifespan() {
        return 0;
    }

    default void setLimitedLife(int ticks) {
        this.setHasLifespan(true);
        this.setLifespan(ticks);
    }

    default boolean isLimitedLife() {
        return this.hasLifespan();
    }

    default void lifeSpanDamage() {
        if (this instanceof Entity entity) {
            entity.m_146870_();
        }
    }

    default void setNatural(boolean natural) {
    }

    default boolean isNatural() {
        return false;
    }

    default void dismiss() {
        if (this instanceof Entity entity) {
            entity.m_146870_();
        }
    }
}
