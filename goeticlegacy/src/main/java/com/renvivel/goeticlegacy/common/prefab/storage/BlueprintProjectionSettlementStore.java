/*
 * Persists one settlement record per blueprint as an NBT file named after the blueprint UUID, so a
 * later save for the same blueprint replaces the earlier file. load fetches a single record by
 * blueprint id. pendingFor scans every file in the directory and keeps those owned by the given
 * actor that are still PENDING.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.BlueprintProjectionSettlement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class BlueprintProjectionSettlementStore {
    private final Path directory;

    public BlueprintProjectionSettlementStore(Path directory) {
        // The path is made absolute and normalized once, so every file path resolved from it is
        // stable; a null directory fails here.
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
    }

    public static BlueprintProjectionSettlementStore inWorld(Path worldRoot) {
        return new BlueprintProjectionSettlementStore(worldRoot
            .resolve("data/goeticlegacy/prefab/item_projections"));
    }

    public void save(BlueprintProjectionSettlement settlement) throws IOException {
        var tag = new CompoundTag();
        tag.m_128405_("FormatVersion", 1);
        tag.m_128362_("BlueprintId", settlement.blueprintId());
        tag.m_128362_("JobId", settlement.jobId());
        tag.m_128362_("ActorId", settlement.actorId());
        // State is stored by enum name; reading back an unknown name makes valueOf throw
        // IllegalArgumentException.
        tag.m_128359_("State", settlement.state().name());
        AtomicNbtFiles.writeCompressed(pathFor(settlement.blueprintId()), tag);
    }

    @Nullable
    public BlueprintProjectionSettlement load(UUID blueprintId) throws IOException {
        var path = pathFor(blueprintId);
        // A missing file means no settlement was saved for this blueprint, and that is reported as
        // null rather than as an error.
        if (!Files.exists(path))
            return null;
        var tag = NbtIo.m_128937_(path.toFile());
        if (tag == null)
            throw new IOException("Projection settlement NBT is empty: " + path);
        return new BlueprintProjectionSettlement(
            tag.m_128342_("BlueprintId"),
            tag.m_128342_("JobId"),
            tag.m_128342_("ActorId"),
            BlueprintProjectionSettlement.State.valueOf(tag.m_128461_("State")));
    }

    public List<BlueprintProjectionSettlement> pendingFor(UUID actorId) throws IOException {
        if (!Files.exists(directory))
            return List.of();
        var settlements = new ArrayList<BlueprintProjectionSettlement>();
        try (var files = Files.list(directory)) {
            // Only files ending in .nbt are considered, and a single empty one aborts the whole
            // scan with an IOException.
            for (var path : files
                    .filter(path -> path.getFileName().toString().endsWith(".nbt"))
                    .toList()) {
                var tag = NbtIo.m_128937_(path.toFile());
                if (tag == null)
                    throw new IOException("Projection settlement NBT is empty: " + path);
                var settlement = new BlueprintProjectionSettlement(
                    tag.m_128342_("BlueprintId"),
                    tag.m_128342_("JobId"),
                    tag.m_128342_("ActorId"),
                    BlueprintProjectionSettlement.State.valueOf(tag.m_128461_("State")));
                if (settlement.actorId().equals(actorId)
                        && settlement.state() == BlueprintProjectionSettlement.State.PENDING)
                    settlements.add(settlement);
            }
        }
        // The result is an unmodifiable copy in directory-listing order, which Files.list does not
        // guarantee to be sorted.
        return List.copyOf(settlements);
    }

    private Path pathFor(UUID blueprintId) {
        return directory.resolve(blueprintId + ".nbt");
    }
}
