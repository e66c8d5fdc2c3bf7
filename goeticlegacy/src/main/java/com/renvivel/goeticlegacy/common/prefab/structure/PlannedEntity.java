/*
 * One entity placement, made of a non-negative source index, a world point, an optional attachment
 * block position and required NBT.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public record PlannedEntity(int sourceIndex, Vec3 worldPos, @Nullable BlockPos attachmentPos,
        CompoundTag entityNbt) {
    public PlannedEntity {
        if (sourceIndex < 0) throw new IllegalArgumentException("sourceIndex must be non-negative");
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(entityNbt, "entityNbt");
        // The NBT goes through m_6426_ here and again on every read in entityNbt().
        entityNbt = entityNbt.m_6426_();
    }

    @Override
    public CompoundTag entityNbt() {
        return entityNbt.m_6426_();
    }
}
