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

/** One file per workshop job (capture, compile, validation or cleanup), named by the job id. */
public final class WorkshopJobStore {
	private final Path directory;
	private final Map<UUID, WorkshopJobRecord> cache = new HashMap<>();
	private boolean loaded;

	public WorkshopJobStore(Path worldRoot) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/jobs").toAbsolutePath().normalize();
	}

	public synchronized void save(WorkshopJobRecord job) throws IOException {
		WorkshopProjectStore.write(path(job.id()), job.save());
		cache.put(job.id(), job);
	}

	@Nullable
	public synchronized WorkshopJobRecord load(UUID id) throws IOException {
		WorkshopJobRecord cached = cache.get(id);
		if (cached != null) return cached;
		Path path = path(id);
		if (!Files.isRegularFile(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile());
		if (tag == null) throw new IOException("empty workshop job " + id);
		WorkshopJobRecord job = WorkshopJobRecord.load(tag);
		if (!job.id().equals(id)) throw new IOException("workshop job identity mismatch");
		cache.put(id, job);
		return job;
	}

	/** Scans the directory once, then answers from the cache; files not named by a UUID are skipped. */
	public synchronized List<WorkshopJobRecord> all() throws IOException {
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
