/*
 * Persists one publication state per project as an NBT file named by the project UUID under the
 * world's structure workshop data folder. A per-instance cache is filled on save and on first load
 * and cleared on delete. All public methods are synchronized on the store, so the file and the
 * cache change together.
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

public final class WorkshopPublicationStore {
	private final Path directory;
	private final Map<UUID, WorkshopPublicationState> cache = new HashMap<>();

	public WorkshopPublicationStore(Path worldRoot) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/publications").toAbsolutePath().normalize();
	}

	/**
	 * Writes the file before caching the state, so a failed write leaves the cache unchanged and
	 * the exception propagates.
	 */
	public synchronized void save(WorkshopPublicationState state) throws IOException {
		WorkshopProjectStore.write(path(state.projectId()), state.save());
		cache.put(state.projectId(), state);
	}

	public synchronized void delete(UUID projectId) throws IOException {
		Files.deleteIfExists(path(projectId));
		cache.remove(projectId);
	}

	@Nullable
	public synchronized WorkshopPublicationState load(UUID projectId) throws IOException {
		// The cache wins once it is filled, so edits made to the file on disk afterwards are not
		// seen by this store.
		WorkshopPublicationState cached = cache.get(projectId);
		if (cached != null) return cached;
		Path file = path(projectId);
		// A missing file means the project has no publication state, and that is not an error.
		if (!Files.isRegularFile(file)) return null;
		CompoundTag tag = NbtIo.m_128937_(file.toFile());
		if (tag == null) throw new IOException("empty workshop publication state " + projectId);
		WorkshopPublicationState state = WorkshopPublicationState.load(tag);
		// Rejects a file whose stored project id differs from its file name, so a renamed or
		// copied file can't be read as another project's state.
		if (!state.projectId().equals(projectId)) {
			throw new IOException("workshop publication identity mismatch");
		}
		cache.put(projectId, state);
		return state;
	}

	private Path path(UUID projectId) {
		return directory.resolve(projectId + ".nbt");
	}
}
