/*
 * Persists assembly projects as one NBT file per id under the world's data directory and keeps an
 * in-memory cache in front of the files. save and delete change the disk first and the cache
 * second. load fills the cache one id at a time, and all scans the directory once and then answers
 * from the cache. Every public method synchronizes on the store, which guards both the cache and
 * the loaded flag.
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

public final class WorkshopAssemblyProjectStore {
    private final Path directory;
    private final Map<UUID, WorkshopAssemblyProject> cache = new HashMap<>();
    /**
     * Set by the first all call even when the directory is absent; after that, files added outside
     * this store appear only when loaded by id.
     */
    private boolean loaded;

    public WorkshopAssemblyProjectStore(Path worldRoot) {
        this.directory = worldRoot.resolve("data/goeticlegacy/structure_workshop/assemblies")
            .toAbsolutePath().normalize();
    }

    /**
     * If the write throws, the cache keeps its previous entry for this id.
     */
    public synchronized void save(WorkshopAssemblyProject project) throws IOException {
        WorkshopProjectStore.write(path(project.id()), project.save());
        cache.put(project.id(), project);
    }

    public synchronized void delete(UUID id) throws IOException {
        Files.deleteIfExists(path(id));
        cache.remove(id);
    }

    public synchronized @Nullable WorkshopAssemblyProject load(UUID id) throws IOException {
        var value = cache.get(id);
        if (value != null) return value;
        var file = path(id);
        if (!Files.isRegularFile(file)) return null;
        CompoundTag tag = NbtIo.m_128937_(file.toFile());
        if (tag == null) throw new IOException("empty assembly " + id);
        var project = WorkshopAssemblyProject.load(tag);
        // A file whose stored id differs from its file name is rejected rather than cached under
        // the wrong key.
        if (!project.id().equals(id)) throw new IOException("assembly identity mismatch");
        cache.put(id, project);
        return project;
    }

    public synchronized List<WorkshopAssemblyProject> all() throws IOException {
        if (!loaded && Files.isDirectory(directory)) {
            try (Stream<Path> paths = Files.list(directory)) {
                for (var path : paths.filter(value ->
                    value.getFileName().toString().endsWith(".nbt")).toList()) {
                    var name = path.getFileName().toString();
                    // files whose name is not a UUID are skipped
                    try { load(UUID.fromString(name.substring(0, name.length() - 4))); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
        }
        loaded = true;
        // Returns an immutable snapshot that also includes projects saved or loaded before the
        // scan.
        return List.copyOf(cache.values());
    }

    private Path path(UUID id) { return directory.resolve(id + ".nbt"); }
}
