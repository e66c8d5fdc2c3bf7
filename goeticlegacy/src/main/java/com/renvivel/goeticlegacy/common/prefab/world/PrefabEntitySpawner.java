/*
 * Spawns one planned prefab entity at its planned world position and tags it in persistent data
 * with the job UUID and plan index. Before loading anything, spawn looks inside the given bounds
 * for an entity that already carries both tags, so a repeat call for the same job and index
 * returns ALREADY_PRESENT instead of adding a duplicate. The mark and match helpers share the two
 * tag keys. Marking happens before the entity is added, so the tags exist from its first moment in
 * the level.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.common.prefab.structure.PlannedEntity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;

import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/** Spawns planned prefab entities idempotently by prefab job and plan index. */
public final class PrefabEntitySpawner {

	/** Tag storing the owning prefab job UUID. */
	public static final String TAG_JOB_ID = "GoeticLegacyPrefabJobId";
	/** Tag storing the plan entity index. */
	public static final String TAG_SOURCE_INDEX = "GoeticLegacyPrefabSourceIndex";

	/** Result of an idempotent spawn attempt. */
	public enum SpawnResult {
		SPAWNED,
		ALREADY_PRESENT,
		INVALID_NBT,
		REJECTED
	}

	private PrefabEntitySpawner() {}

	/** Spawns one planned entity unless the same job/source is already present in the search bounds. */
	public static SpawnResult spawn(ServerLevel level, UUID jobId, PlannedEntity planned,
			AABB searchBounds) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(jobId, "jobId");
		Objects.requireNonNull(planned, "planned");
		Objects.requireNonNull(searchBounds, "searchBounds");

		// Only entities inside searchBounds are seen, so a tagged entity that has left the bounds
		// does not stop a second spawn.
		if (findExisting(level, jobId, planned.sourceIndex(), searchBounds) != null)
			return SpawnResult.ALREADY_PRESENT;
		CompoundTag nbt = planned.entityNbt();
		// The planned world position overwrites any position saved in the tag.
		nbt.m_128365_("Pos",
				WorldSnapshotHelper.newDoubleList(planned.worldPos().f_82479_,
						planned.worldPos().f_82480_, planned.worldPos().f_82481_));
		try {
			Entity entity = EntityType.m_20645_(nbt, level,
				loadedEntity -> loadedEntity);
			if (entity == null)
				return SpawnResult.INVALID_NBT;
			PrefabEntityCapture.assignFreshUuids(entity);
			// Tags are written before the entity is added, so a later call can find it by the same
			// job and index.
			mark(entity, jobId, planned.sourceIndex());
			level.m_47205_(entity);
			// An entity that is added but already reports itself removed counts as REJECTED rather
			// than SPAWNED.
			return entity.m_213877_() ? SpawnResult.REJECTED : SpawnResult.SPAWNED;
		} catch (RuntimeException exception) {
			// Any runtime failure while loading, tagging or adding the entity is reported as
			// INVALID_NBT.
			return SpawnResult.INVALID_NBT;
		}
	}

	private static Entity findExisting(ServerLevel level, UUID jobId, int sourceIndex,
			AABB searchBounds) {
		Iterator<Entity> iterator = level.m_6249_((Entity) null, searchBounds,
				candidate -> matches(candidate, jobId, sourceIndex)).iterator();
		if (iterator.hasNext())
			return iterator.next();
		return null;
	}

	private static boolean matches(Entity entity, UUID jobId, int sourceIndex) {
		CompoundTag data = entity.getPersistentData();
		// The job match compares the UUID's string form, which is the same form that mark writes.
		return jobId.toString().equals(data.m_128461_(TAG_JOB_ID))
				&& data.m_128451_(TAG_SOURCE_INDEX) == sourceIndex;
	}

	private static void mark(Entity entity, UUID jobId, int sourceIndex) {
		CompoundTag data = entity.getPersistentData();
		data.m_128359_(TAG_JOB_ID, jobId.toString());
		data.m_128405_(TAG_SOURCE_INDEX, sourceIndex);
	}
}
