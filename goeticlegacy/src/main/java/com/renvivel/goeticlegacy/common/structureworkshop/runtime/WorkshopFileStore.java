package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * One file per value, named by the value's UUID, in a folder of the world's workshop data, with a
 * cache in front. The subclasses name the folder and the value and open up delete and all where
 * they keep them.
 */
public abstract class WorkshopFileStore<V> {
	private final Path directory;
	private final Map<UUID, V> cache = new HashMap<>();
	private final String kind;
	private final Function<V, UUID> idOf;
	private final Function<V, CompoundTag> writer;
	private final Function<CompoundTag, V> reader;
	private boolean loaded;

	protected WorkshopFileStore(Path worldRoot, String folder, String kind, Function<V, UUID> idOf,
			Function<V, CompoundTag> writer, Function<CompoundTag, V> reader) {
		this.directory = worldRoot.resolve(
				"data/goeticlegacy/structure_workshop/" + folder).toAbsolutePath().normalize();
		this.kind = kind;
		this.idOf = idOf;
		this.writer = writer;
		this.reader = reader;
	}

	/**
	 * The file is written before the cache is updated, so a failed write does not leave an unsaved
	 * value cached.
	 */
	public synchronized void save(V value) throws IOException {
		UUID id = idOf.apply(value);
		WorkshopProjectStore.write(path(id), writer.apply(value));
		cache.put(id, value);
	}

	protected synchronized void delete(UUID id) throws IOException {
		Files.deleteIfExists(path(id));
		cache.remove(id);
	}

	@Nullable
	public synchronized V load(UUID id) throws IOException {
		V cached = cache.get(id);
		if (cached != null) return cached;
		Path path = path(id);
		if (!Files.isRegularFile(path)) return null;
		CompoundTag tag = NbtIo.m_128937_(path.toFile());
		if (tag == null) throw new IOException("empty " + kind + " " + id);
		V value = reader.apply(tag);
		if (!idOf.apply(value).equals(id)) throw new IOException(kind + " identity mismatch");
		cache.put(id, value);
		return value;
	}

	/**
	 * The directory is scanned once; later calls answer from the cache, which save, load and
	 * delete keep current. Files not named by a UUID are skipped.
	 */
	protected synchronized List<V> all() throws IOException {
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
