/*
 * Keeps one stop intent per deployment operation, filed under the operation id read from the
 * intent itself. Unlike the other stores, save checks no fields and all rejects only an empty
 * read, so the shape of an intent is left to its callers.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Durable per-operation stop intent. */
public final class DeploymentStopStore {
    private final Path directory;

    public DeploymentStopStore(Path world) {
        this.directory = world.resolve("data/goeticlegacy/prefab/deployment_stops");
    }

    public void save(CompoundTag intent) throws IOException {
        AtomicNbtFiles.writeCompressed(directory.resolve(intent.m_128342_("Operation") + ".nbt"), intent);
    }

    /**
     * Returns null when no intent has been saved for the operation.
     */
    public CompoundTag get(UUID operation) throws IOException {
        var path = directory.resolve(operation + ".nbt");
        return Files.exists(path) ? NbtIo.m_128937_(path.toFile()) : null;
    }

    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        var result = new ArrayList<CompoundTag>();
        try (var paths = Files.list(directory)) {
            for (var path : paths.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                var tag = NbtIo.m_128937_(path.toFile());
                if (tag == null) throw new IOException("Empty stop intent");
                result.add(tag);
            }
        }
        // Returns the working list itself, in unsorted listing order.
        return result;
    }
}
