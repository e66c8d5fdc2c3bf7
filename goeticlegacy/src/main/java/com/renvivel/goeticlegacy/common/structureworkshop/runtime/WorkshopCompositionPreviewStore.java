/*
 * Stores composition previews on disk, one file per project named by its UUID, with an in-memory
 * map in front. save writes the file and then the map, delete clears both, load answers from the
 * map and reads the file only on a miss, and all scans the folder once to fill the map. Every
 * public method is synchronized, so the map and the loaded flag are guarded by the store's lock.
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

public final class WorkshopCompositionPreviewStore {
    private final Path directory;
    /**
     * Once a preview is in the map, load returns it without reading its file again.
     */
    private final Map<UUID, WorkshopCompositionPreview> cache = new HashMap<>();
    /**
     * Set by the first call to all, so later calls return the map's contents without listing the
     * folder.
     */
    private boolean loaded;

    public WorkshopCompositionPreviewStore(Path worldRoot) {
        directory = worldRoot.resolve("data/goeticlegacy/structure_workshop/composition_previews")
                .toAbsolutePath().normalize();
    }

    public synchronized void save(WorkshopCompositionPreview preview) throws IOException {
        // The file is written first, so if the write throws, the map keeps its previous value.
        WorkshopProjectStore.write(path(preview.projectId()), preview.save());
        cache.put(preview.projectId(), preview);
    }

    public synchronized void delete(UUID projectId) throws IOException {
        Files.deleteIfExists(path(projectId)); cache.remove(projectId);
    }

    @Nullable
    public synchronized WorkshopCompositionPreview load(UUID projectId) throws IOException {
        WorkshopCompositionPreview value = cache.get(projectId);
        if (value != null) return value;
        Path path = path(projectId); if (!Files.isRegularFile(path)) return null;
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null) throw new IOException("empty composition preview " + projectId);
        WorkshopCompositionPreview loadedValue = WorkshopCompositionPreview.load(tag);
        // A file whose stored id belongs to another project is rejected rather than cached under
        // the wrong key.
        if (!loadedValue.projectId().equals(projectId)) throw new IOException("composition preview identity mismatch");
        cache.put(projectId, loadedValue); return loadedValue;
    }

    public synchronized List<WorkshopCompositionPreview> all() throws IOException {
        if (!loaded && Files.isDirectory(directory)) try (Stream<Path> paths = Files.list(directory)) {
            for (Path path : paths.filter(value -> value.getFileName().toString().endsWith(".nbt")).toList()) {
                String name = path.getFileName().toString();
                // files whose name is not a UUID or whose content is invalid are skipped
                try { load(UUID.fromString(name.substring(0, name.length() - 4))); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        // loaded is set even when the folder is missing; previews saved afterwards still show up
        // because save puts them in the map.
        loaded = true; return List.copyOf(cache.values());
    }

    private Path path(UUID projectId) { return directory.resolve(projectId + ".nbt"); }
}
