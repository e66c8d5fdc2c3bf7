/*
 * Stores one pause record per operation as an NBT file named after the operation id, and reads
 * them all back. Version 1 records hold operation, actor and a paused flag, while version 2
 * records come from a caller-built tag that must carry protection data. all accepts both versions
 * and validates each file before returning.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public final class DeploymentPauseStore {
    private final Path directory;

    public DeploymentPauseStore(Path worldRoot) { directory = worldRoot.resolve("data/goeticlegacy/prefab/deployment_pauses"); }

    public void save(UUID operationId, UUID actorId, boolean paused) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128362_("Operation", operationId);
        tag.m_128362_("Actor", actorId);
        tag.m_128379_("Paused", paused);
        // A later save for the same operation replaces the earlier file.
        AtomicNbtFiles.writeCompressed(directory.resolve(operationId + ".nbt"), tag);
    }
    public void save(CompoundTag tag) throws IOException {
        tag = tag.m_6426_();
        tag.m_128405_("Version", 2);
        // A version 2 tag is refused unless Operation, Actor, Blueprint, a six-value Bounds and a
        // non-empty Dimension pass these checks, so nothing incomplete is written.
        if (!tag.m_128403_("Operation") || !tag.m_128403_("Actor") || !tag.m_128403_("Blueprint") || tag.m_128465_("Bounds").length != 6 || tag.m_128461_("Dimension").isEmpty()) throw new IOException("Incomplete suspension protection");
        AtomicNbtFiles.writeCompressed(directory.resolve(tag.m_128342_("Operation") + ".nbt"), tag);
    }

    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        List<CompoundTag> records = new ArrayList<>();
        try (Stream<Path> pauses = Files.list(directory)) {
            for (Path path : pauses.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                CompoundTag tag = NbtIo.m_128937_(path.toFile());
                // One bad file fails the whole listing: Version must be 1 or 2 and the name must
                // match Operation, and version 2 also needs Blueprint, six Bounds values and a
                // Dimension that parses to a non-null ResourceLocation.
                if (tag == null || tag.m_128451_("Version") != 1 && tag.m_128451_("Version") != 2 || !tag.m_128403_("Operation") || !tag.m_128403_("Actor") || !path.getFileName().toString().equals(tag.m_128342_("Operation") + ".nbt") || tag.m_128451_("Version") == 2 && (!tag.m_128403_("Blueprint") || tag.m_128465_("Bounds").length != 6 || ResourceLocation.m_135820_(tag.m_128461_("Dimension")) == null)) throw new IOException("Invalid deployment pause record: " + path);
                records.add(tag);
            }
        }
        return List.copyOf(records);
    }
}
