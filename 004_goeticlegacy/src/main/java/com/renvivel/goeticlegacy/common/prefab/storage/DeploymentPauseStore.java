/*
 * Records whether each deployment operation is paused, as one NBT file per operation id holding
 * Version 1, the operation, the actor and the paused flag. save rebuilds the full record on every
 * call, so a later call replaces the earlier state. all reads every file back and fails on the
 * first one with another Version or without Operation or Actor.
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

/** Durable per-operation pause state. */
public final class DeploymentPauseStore {
    private final Path directory;

    public DeploymentPauseStore(Path world) {
        directory = world.resolve("data/goeticlegacy/prefab/deployment_pauses");
    }

    public void save(UUID operation, UUID actor, boolean paused) throws IOException {
        var tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128362_("Operation", operation);
        tag.m_128362_("Actor", actor);
        tag.m_128379_("Paused", paused);
        AtomicNbtFiles.writeCompressed(directory.resolve(operation + ".nbt"), tag);
    }

    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        var result = new ArrayList<CompoundTag>();
        try (var paths = Files.list(directory)) {
            // Files are taken in directory listing order, which is not sorted, so callers cannot
            // rely on the order of the result.
            for (var path : paths.filter(value -> value.getFileName().toString().endsWith(".nbt")).toList()) {
                var tag = NbtIo.m_128937_(path.toFile());
                if (tag == null || tag.m_128451_("Version") != 1 || !tag.m_128403_("Operation") || !tag.m_128403_("Actor")) {
                    throw new IOException("Invalid deployment pause record: " + path);
                }
                result.add(tag);
            }
        }
        return List.copyOf(result);
    }
}
