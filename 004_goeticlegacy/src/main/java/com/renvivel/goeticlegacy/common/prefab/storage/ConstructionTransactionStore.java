/*
 * Persists whole-construction recovery records as one NBT file per transaction id under the
 * world's construction_transactions directory. save requires Id, Actor and Blueprint and a Version
 * of 1 or 2, writes through AtomicNbtFiles, then logs identity, phase and error at debug level.
 * load reads one file and rejects it unless its Version is in range and its stored Id equals the
 * requested one. all lists the directory and loads each file through load, using the UUID in the
 * file's name.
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

import org.slf4j.LoggerFactory;

/** Durable whole-construction recovery records. */
public final class ConstructionTransactionStore {
    private final Path root;

    public ConstructionTransactionStore(Path world) {
        this.root = world.resolve("data/goeticlegacy/prefab/construction_transactions");
    }

    public CompoundTag load(UUID id) throws IOException {
        var path = root.resolve(id + ".nbt");
        // A missing file yields null rather than an exception, so callers must handle absence
        // separately from a corrupt record.
        if (!Files.exists(path)) return null;
        var tag = NbtIo.m_128937_(path.toFile());
        if (tag == null || tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > 2 || !tag.m_128403_("Id")
                || !id.equals(tag.m_128342_("Id"))) {
            throw new IOException("Invalid construction transaction " + id);
        }
        return tag;
    }

    public void save(CompoundTag tag) throws IOException {
        if (!tag.m_128403_("Id") || !tag.m_128403_("Actor") || !tag.m_128403_("Blueprint")
                || tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > 2) {
            throw new IOException("Missing construction transaction identity");
        }
        AtomicNbtFiles.writeCompressed(root.resolve(tag.m_128342_("Id") + ".nbt"), tag);
        LoggerFactory.getLogger(ConstructionTransactionStore.class).debug("[PrefabConstruction] tx={} actor={} blueprint={} phase={} error={}", tag.m_128342_("Id"), tag.m_128342_("Actor"), tag.m_128342_("Blueprint"), tag.m_128461_("Phase"), tag.m_128461_("Error"));
    }

    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        var records = new ArrayList<CompoundTag>();
        try (var stream = Files.list(root)) {
            // Sorting the paths gives a stable order across calls. A file whose name before .nbt
            // is not a UUID aborts the whole listing with an IOException.
            for (var path : stream.filter(p -> p.getFileName().toString().endsWith(".nbt")).sorted().toList()) {
                var filename = path.getFileName().toString();
                try {
                    records.add(load(UUID.fromString(filename.substring(0, filename.length() - 4))));
                } catch (IllegalArgumentException invalid) {
                    throw new IOException("Invalid transaction filename: " + path, invalid);
                }
            }
        }
        return List.copyOf(records);
    }
}
