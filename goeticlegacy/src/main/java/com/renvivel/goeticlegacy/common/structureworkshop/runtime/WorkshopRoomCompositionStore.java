/*
 * Stores one room composition per project as an NBT file named by the project UUID under the
 * world's structure workshop data folder. A per-instance cache is filled on save and on first load
 * and is dropped on delete. The synchronized methods keep the file and the cache consistent with
 * each other.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class WorkshopRoomCompositionStore {
	private final Path directory;
	private final Map<UUID, WorkshopRoomComposition> cache = new HashMap<>();

	public WorkshopRoomCompositionStore(Path worldRoot) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/room_compositions").toAbsolutePath().normalize();
	}

	/**
	 * The file is written first, so the cache is updated only after a successful write.
	 */
	public synchronized void save(WorkshopRoomComposition composition) throws IOException {
		WorkshopProjectStore.write(path(composition.projectId()), composition.save());
		cache.put(composition.projectId(), composition);
	}

	public synchronized void delete(UUID projectId) throws IOException {
		Files.deleteIfExists(path(projectId));
		cache.remove(projectId);
	}

	@Nullable
	public synchronized WorkshopRoomComposition load(UUID projectId) throws IOException {
		// A cached value is returned without checking the file, so changes made on disk later are
		// not picked up.
		WorkshopRoomComposition cached = cache.get(projectId);
		if (cached != null) return cached;
		Path path = path(projectId);
		// A missing file returns null. A file that reads as empty throws instead.
		if (!Files.isRegularFile(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile());
		if (tag == null) throw new IOException("empty room composition " + projectId);
		WorkshopRoomComposition composition = WorkshopRoomComposition.load(tag);
		// The file's stored project id must match the requested id, otherwise the read fails with
		// an IOException.
		if (!composition.projectId().equals(projectId)) {
			throw new IOException("room composition identity mismatch");
		}
		cache.put(projectId, composition);
		return composition;
	}

	private Path path(UUID projectId) { return directory.resolve(projectId + ".nbt"); }
}
