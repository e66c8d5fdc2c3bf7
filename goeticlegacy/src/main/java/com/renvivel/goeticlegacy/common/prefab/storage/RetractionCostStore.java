package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * One file per retraction holding its soul cost quote. RetractionSoulCosts owns the layout and the
 * checks of the quote; this store only reads and atomically replaces the files.
 */
public final class RetractionCostStore {
    private final Path directory;

    public RetractionCostStore(Path worldRoot) {
        this.directory = Objects.requireNonNull(worldRoot).resolve("data/goeticlegacy/prefab/retraction_costs")
                .toAbsolutePath().normalize();
    }

    /** Returns null when no quote was saved for the retraction. */
    public @Nullable CompoundTag load(UUID retractionId) throws IOException {
        Path path = pathFor(retractionId);
        if (!Files.exists(path)) {
            return null;
        }
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (tag == null) {
            throw new IOException("Retraction cost NBT is empty: " + path);
        }
        return tag;
    }

    public void save(UUID retractionId, CompoundTag quote) throws IOException {
        AtomicNbtFiles.writeCompressed(pathFor(retractionId), quote.m_6426_());
    }

    private Path pathFor(UUID retractionId) {
        return directory.resolve(retractionId + ".nbt");
    }
}
