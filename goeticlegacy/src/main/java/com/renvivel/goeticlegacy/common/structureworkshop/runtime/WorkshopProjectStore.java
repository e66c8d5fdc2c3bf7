package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.prefab.storage.AtomicNbtFiles;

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

/**
 * One file per workshop project, named by its id, under the world's data directory. Also holds
 * the atomic file write that every workshop store uses.
 */
public final class WorkshopProjectStore {
	private final Path directory;
	private final Map<UUID, StructureWorkshopProject> cache = new HashMap<>();
	private boolean loaded;

	public WorkshopProjectStore(Path worldRoot) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/projects").toAbsolutePath().normalize();
	}

	/**
	 * Writes the tag gzip-compressed through a temp file, so a reader sees the old file or the
	 * whole new one. Missing parent directories are created.
	 */
	public static void write(Path path, CompoundTag tag) throws IOException {
		AtomicNbtFiles.writeCompressed(path, tag);
	}

	/**
	 * The file is written before the cache is updated, so a failed write does not leave an unsaved
	 * project cached.
	 */
	public synchronized void save(StructureWorkshopProject project) throws IOException {
		write(path(project.id()), project.save());
		cache.put(project.id(), project);
	}

	public synchronized void delete(UUID id) throws IOException {
		Files.deleteIfExists(path(id));
		cache.remove(id);
	}

	@Nullable
	public synchronized StructureWorkshopProject load(UUID id) throws IOException {
		StructureWorkshopProject cached = cache.get(id);
		if (cached != null) return cached;
		Path path = path(id);
		if (!Files.isRegularFile(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile());
		if (tag == null) throw new IOException("empty workshop project " + id);
		StructureWorkshopProject project = StructureWorkshopProject.load(tag);
		if (!project.id().equals(id)) throw new IOException("workshop project identity mismatch");
		cache.put(id, project);
		return project;
	}

	/**
	 * The directory is scanned once; later calls answer from the cache, which save, load and
	 * delete keep current. Files not named by a UUID are skipped.
	 */
	public synchronized List<StructureWorkshopProject> all() throws IOException {
		if (!loaded && Files.isDirectory(directory)) {
			try (Stream<Path> paths = Files.list(directory)) {
				for (Path path : paths.filter(value -> value.getFileName().toString().endsWith(".nbt")).sorted().toList()) {
					String name = path.getFileName().toString();
					UUID id;
					try {
						id = UUID.fromString(name.substring(0, name.length() - 4));
					} catch (IllegalArgumentException ignored) {
						continue;
					}
					load(id);
				}
			}
		}
		loaded = true;
		return List.copyOf(cache.values());
	}

	private Path path(UUID id) { return directory.resolve(id + ".nbt"); }
}
