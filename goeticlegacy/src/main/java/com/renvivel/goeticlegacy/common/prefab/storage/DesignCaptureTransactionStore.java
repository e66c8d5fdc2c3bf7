/*
 * Stores design capture transactions as one NBT file per transaction id, requiring Version 1 with
 * Id and Actor present on both write and read. all also requires each file's name to equal its
 * recorded Id plus .nbt. A renamed or copied file therefore stops the whole listing with an
 * IOException instead of being loaded under the wrong identity.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Atomic NBT store for design capture transactions. */
public final class DesignCaptureTransactionStore {
    private final Path directory;

    public DesignCaptureTransactionStore(Path world) {
        this.directory = world.resolve("data/goeticlegacy/prefab/design_capture_transactions");
    }

    /**
     * Rejects a bad tag before anything is written, so no file for an invalid record is created.
     */
    public void save(CompoundTag tag) throws IOException {
        if (tag.m_128451_("Version") != 1 || !tag.m_128403_("Id") || !tag.m_128403_("Actor")) {
            throw new IOException("Invalid design capture transaction");
        }
        AtomicNbtFiles.writeCompressed(directory.resolve(tag.m_128342_("Id") + ".nbt"), tag);
    }

    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        var result = new ArrayList<CompoundTag>();
        try (var paths = Files.list(directory)) {
            for (var path : paths.filter(value -> value.getFileName().toString().endsWith(".nbt")).toList()) {
                var tag = NbtIo.m_128937_(path.toFile());
                // The file name must match the record's own id
                if (tag == null || tag.m_128451_("Version") != 1 || !tag.m_128403_("Id") || !tag.m_128403_("Actor")
                        || !tag.m_128342_("Id").toString().concat(".nbt").equals(path.getFileName().toString())) {
                    throw new IOException("Invalid design capture: " + path);
                }
                result.add(tag);
            }
        }
        return List.copyOf(result);
    }
}
