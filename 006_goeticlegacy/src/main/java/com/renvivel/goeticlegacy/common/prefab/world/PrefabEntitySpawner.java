/*
 * Spawns a planned entity from its stored NBT at its planned world position and tags the entity's
 * persistent data with the job id and source index. Before spawning, spawn looks inside the search
 * box for an entity that already carries the same pair of tags, so a repeated call for the same
 * plan reports ALREADY_PRESENT instead of adding a duplicate. Null arguments throw; every other
 * outcome is returned as a SpawnResult.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.common.prefab.structure.PlannedEntity;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

public final class PrefabEntitySpawner {
    public static final String TAG_JOB_ID = "GoeticLegacyPrefabJobId";
    public static final String TAG_SOURCE_INDEX = "GoeticLegacyPrefabSourceIndex";

    public enum SpawnResult { SPAWNED, ALREADY_PRESENT, INVALID_NBT, REJECTED }

    private PrefabEntitySpawner() {
    }

    public static SpawnResult spawn(ServerLevel level, UUID jobId, PlannedEntity planned, AABB searchBounds) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(jobId, "jobId");
        Objects.requireNonNull(planned, "planned");
        Objects.requireNonNull(searchBounds, "searchBounds");
        // The lookup must come before the spawn, since the tags it matches are only written by
        // mark on an entity this method created.
        if (findExisting(level, jobId, planned.sourceIndex(), searchBounds) != null) return SpawnResult.ALREADY_PRESENT;
        CompoundTag nbt = planned.entityNbt();
        // Pos in the tag is set to worldPos, so the entity is created at the planned world
        // position rather than at any position already stored in the tag.
        nbt.m_128365_("Pos", WorldSnapshotHelper.newDoubleList(planned.worldPos().f_82479_, planned.worldPos().f_82480_, planned.worldPos().f_82481_));
        try {
            // The identity callback leaves the loaded entity as it is; a runtime exception during
            // loading is reported as INVALID_NBT, the same as a null result.
            Entity entity = EntityType.m_20645_(nbt, level, loaded -> loaded);
            if (entity == null) return SpawnResult.INVALID_NBT;
            // Tags are written before the entity is added, so a later call finds this entity
            // through matches.
            mark(entity, jobId, planned.sourceIndex());
            return level.m_8860_(entity) ? SpawnResult.SPAWNED : SpawnResult.REJECTED;
        } catch (RuntimeException exception) {
            return SpawnResult.INVALID_NBT;
        }
    }

    private static Entity findExisting(ServerLevel level, UUID jobId, int sourceIndex, AABB searchBounds) {
        // The first matching entity is returned, and null when none matches.
        for (Entity entity : level.m_6249_((Entity) null, searchBounds, candidate -> matches(candidate, jobId, sourceIndex))) return entity;
        return null;
    }

    private static boolean matches(Entity entity, UUID jobId, int sourceIndex) {
        CompoundTag data = entity.getPersistentData();
        // Both tags must match: the job id is compared as the string form that mark stores, and
        // the index as an int.
        return jobId.toString().equals(data.m_128461_(TAG_JOB_ID)) && data.m_128451_(TAG_SOURCE_INDEX) == sourceIndex;
    }

    private static void mark(Entity entity, UUID jobId, int sourceIndex) {
        CompoundTag data = entity.getPersistentData();
        data.m_128359_(TAG_JOB_ID, jobId.toString());
        data.m_128405_(TAG_SOURCE_INDEX, sourceIndex);
    }
}
