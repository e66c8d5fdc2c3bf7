package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Persists one NBT file per prefab job, named by its id and written with PrefabDataCodec. The
 * coordinator keeps the in-memory view; this store only reads, replaces and deletes the files.
 */
public final class PrefabJobStore {
    private final Path directory;

    public PrefabJobStore(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static PrefabJobStore inWorld(Path worldRoot) {
        return new PrefabJobStore(worldRoot.resolve("data/goeticlegacy/prefab/jobs"));
    }

    public synchronized void save(PrefabJobRecord record) throws IOException {
        AtomicNbtFiles.writeCompressed(path(record.jobId()), PrefabDataCodec.writeJob(record));
    }

    /**
     * Files are read in sorted name order, so recovery meets the jobs in the same order every
     * time. A file that does not parse, or whose job id differs from its name, fails the load.
     */
    public synchronized List<PrefabJobRecord> loadAll() throws IOException {
        if (!Files.exists(directory)) return List.of();
        List<PrefabJobRecord> result = new ArrayList<>();
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".nbt")).sorted().toList()) {
                CompoundTag tag = NbtIo.m_128937_(path.toFile());
                if (tag == null) throw new IOException("empty prefab job: " + path);
                PrefabJobRecord record;
                try {
                    record = PrefabDataCodec.readJob(tag);
                } catch (RuntimeException invalid) {
                    throw new IOException("invalid prefab job: " + path, invalid);
                }
                if (!path.equals(path(record.jobId()))) {
                    throw new IOException("prefab job identity mismatch: " + path);
                }
                result.add(record);
            }
        }
        return List.copyOf(result);
    }

    /** Returns whether a file was there to delete. */
    public synchronized boolean delete(UUID jobId) throws IOException {
        return Files.deleteIfExists(path(jobId));
    }

    private Path path(UUID jobId) {
        return directory.resolve(jobId + ".nbt");
    }
}
