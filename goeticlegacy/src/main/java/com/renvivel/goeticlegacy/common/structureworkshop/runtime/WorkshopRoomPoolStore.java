/*
 * Stores room pools as NBT files named by pool UUID under the world's structure workshop data
 * folder, with a cache filled on save and on load and cleared on delete. all() scans the folder
 * once to fill the cache and afterwards serves only the cache. Every public method is synchronized
 * on the store.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class WorkshopRoomPoolStore {
	private final Path directory;
	private final Map<UUID, WorkshopRoomPool> cache = new HashMap<>();
	/**
	 * Set after the first all() call finishes without throwing. Once it is set, all() no longer
	 * reads the folder.
	 */
	private boolean loaded;

	public WorkshopRoomPoolStore(Path worldRoot) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/room_pools").toAbsolutePath().normalize();
	}

	public synchronized void save(WorkshopRoomPool pool) throws IOException {
		WorkshopProjectStore.write(path(pool.id()), pool.save());
		cache.put(pool.id(), pool);
	}

	public synchronized void delete(UUID id) throws IOException {
		Files.deleteIfExists(path(id));
		cache.remove(id);
	}

	@Nullable
	public synchronized WorkshopRoomPool load(UUID id) throws IOException {
		WorkshopRoomPool cached = cache.get(id);
		if (cached != null) return cached;
		Path path = path(id);
		if (!Files.isRegularFile(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile());
		if (tag == null) throw new IOException("empty room pool " + id);
		WorkshopRoomPool pool = WorkshopRoomPool.load(tag);
		// A file whose stored id differs from its name fails with an IOException.
		if (!pool.id().equals(id)) throw new IOException("room pool identity mismatch");
		cache.put(id, pool);
		return pool;
	}

	public synchronized List<WorkshopRoomPool> all() throws IOException {
		if (!loaded && Files.isDirectory(directory)) {
			try (Stream<Path> paths = Files.list(directory)) {
				// Only files ending in .nbt are considered, and the four-character suffix is cut
				// off to recover the UUID text.
				for (Path path : paths.filter(value -> value.getFileName().toString().endsWith(".nbt")).toList()) {
					String name = path.getFileName().toString();
					// IllegalArgumentException covers a file name that is not a UUID and a pool
					// that fails version or field checks. IOExceptions, such as an identity
					// mismatch, propagate and abort the scan.
					try { load(UUID.fromString(name.substring(0, name.length() - 4))); }
					catch (IllegalArgumentException ignored) {
						// Skip files that are not named by a UUID or do not hold a valid pool.
					}
				}
			}
		}
		// Also set when the folder does not exist, so a folder created later is not scanned. Pools
		// saved through this store reach the cache anyway.
		loaded = true;
		// Returns an immutable snapshot, so later saves or deletes don't change a list that was
		// already returned.
		return List.copyOf(cache.values());
	}

	private Path path(UUID id) { return directory.resolve(id + ".nbt"); }
}
