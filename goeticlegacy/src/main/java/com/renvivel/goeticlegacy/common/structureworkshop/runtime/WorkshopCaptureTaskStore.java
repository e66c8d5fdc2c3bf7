/*
 * Keeps each capture task in its own file under a fixed data folder of the given root, named from
 * the job id and a six-digit zero-padded index. The single-task load returns null when the file is
 * absent and throws when the stored id or index differs from the requested one. The per-job load
 * reads every file of that job in name order. All methods synchronize on the store.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class WorkshopCaptureTaskStore {
    private final Path directory;
    public WorkshopCaptureTaskStore(Path root) { this.directory = root.resolve("data/goeticlegacy/structure_workshop/capture_tasks").toAbsolutePath().normalize(); }
    public synchronized void save(WorkshopCaptureTask task) throws IOException { WorkshopProjectStore.write(path(task.jobId(), task.index()), task.save()); }
    public synchronized WorkshopCaptureTask load(UUID job, int index) throws IOException {
        Path path = path(job, index); if (!Files.isRegularFile(path)) return null; CompoundTag data = NbtIo.m_128937_(path.toFile());
        if (data == null) throw new IOException("empty workshop capture task"); WorkshopCaptureTask task = WorkshopCaptureTask.load(data); if (!task.jobId().equals(job) || task.index() != index) throw new IOException("capture task identity mismatch"); return task;
    }
    public synchronized List<WorkshopCaptureTask> load(UUID job) throws IOException {
        if (!Files.isDirectory(directory)) return List.of(); ArrayList<WorkshopCaptureTask> out = new ArrayList<>();
        // Zero padding makes name order match index order, so 000009 sorts before 000010; a file
        // that reads back as null is skipped rather than failing the whole list.
        try (Stream<Path> paths = Files.list(directory)) { for (Path path : paths.filter(p -> p.getFileName().toString().startsWith(job + "-") && p.getFileName().toString().endsWith(".nbt")).sorted().toList()) { CompoundTag data = NbtIo.m_128937_(path.toFile()); if (data != null) out.add(WorkshopCaptureTask.load(data)); } }
        return List.copyOf(out);
    }
    private Path path(UUID job, int index) { return directory.resolve(job + "-" + String.format("%06d", index) + ".nbt"); }
}
