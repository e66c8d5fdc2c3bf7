/*
 * Stores spell-school data in the persistent data of non-living entities on the server and reads
 * it back from damage sources. bindCreated writes an origin with no snapshot, and only before the
 * entity joins the world. inherit copies a parent's tag to a child, and from checks the direct
 * entity before the causing one. caster resolves the living caster that the data names. Living
 * entities are never tagged and always read as null.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Carrier lifecycle: non-living spell carriers hold the caster's spell schools in their persistent data.
 */
public final class SpellSchoolCarriers {
    private SpellSchoolCarriers() {
    }

    /** Tags a freshly created, not yet added non-living carrier with the caster's spell schools. */
    public static void bindCreated(Entity carrier, LivingEntity caster, @Nullable SpellSchoolOrigin origin) {
        // If a tag already exists it is kept, so the first binding wins; the data is also skipped
        // when the caster's UUID differs from the origin's.
        if (carrier instanceof LivingEntity || carrier.level().isClientSide || caster == null || origin == null
                || !caster.getUUID().equals(origin.caster()) || carrier.isAddedToWorld()
                || carrier.getPersistentData().contains(SpellSchoolData.KEY)) {
            return;
        }
        // A null snapshot makes later readers use the neutral 1.0 from snapshotOrNeutral.
        new SpellSchoolData(origin, null).write(carrier.getPersistentData());
    }

    /** Copies the parent's spell-school tag onto a non-living child that has none. */
    public static void inherit(Entity parent, Entity child) {
        if (!child.level().isClientSide && !(child instanceof LivingEntity)) {
            SpellSchoolData.inherit(parent.getPersistentData(), child.getPersistentData());
        }
    }

    @Nullable
    public static SpellSchoolData data(@Nullable Entity carrier) {
        return carrier == null || carrier instanceof LivingEntity ? null
                : SpellSchoolData.read(carrier.getPersistentData());
    }

    @Nullable
    public static SpellSchoolData from(DamageSource source) {
        // The direct entity is checked first, so a tagged projectile's data wins over whatever its
        // causing entity carries.
        SpellSchoolData direct = data(source.getDirectEntity());
        return direct != null ? direct : data(source.getEntity());
    }

    @Nullable
    public static LivingEntity caster(SpellSchoolData data, DamageSource source, ServerLevel level) {
        // A living causing entity with another UUID yields null at once, without the level lookup;
        // otherwise the caster must be found by UUID in this level.
        Entity causing = source.getEntity();
        if (causing instanceof LivingEntity living) {
            return living.getUUID().equals(data.origin().caster()) ? living : null;
        }
        Entity owner = level.getEntity(data.origin().caster());
        return owner instanceof LivingEntity living ? living : null;
    }
}
