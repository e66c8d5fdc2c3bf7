/*
 * Stores each ManifestRetractionRecord as its own compressed NBT file, named by the record's
 * retraction UUID, inside one directory. save flattens every record field into a tag stamped with
 * format version 3, and load rebuilds the record, filling defaults for fields that older versions
 * did not write. all lists the directory and feeds each file name back through load. Every public
 * method is synchronized on the store instance, so calls made through one store do not interleave.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Durable manifest retraction records, one compressed NBT file per retraction. */
public final class ManifestRetractionStore {
    private final Path directory;

    /**
     * The path is made absolute and normalized once, so every file path later resolved from it is
     * fixed at construction time.
     */
    public ManifestRetractionStore(Path directory) { this.directory = directory.toAbsolutePath().normalize(); }

    public static ManifestRetractionStore inWorld(Path worldRoot) {
        // The retraction directory sits at a fixed relative path under the world root.
        return new ManifestRetractionStore(worldRoot.resolve("data/goeticlegacy/prefab/manifest_retractions"));
    }

    public synchronized void save(ManifestRetractionRecord record) throws IOException {
        CompoundTag root = new CompoundTag();
        // Version 3 is the newest layout load understands: ProcessInterval, BlockMultiplier and
        // EffectsEnabled only count from version 2, and VisualTier from version 3.
        root.m_128405_("FormatVersion", 3);
        root.m_128362_("RetractionId", record.retractionId());
        root.m_128362_("DeploymentId", record.deploymentOperationId());
        root.m_128362_("BlueprintId", record.blueprintId());
        root.m_128362_("ActorId", record.actorId());
        root.m_128359_("Dimension", record.dimension().toString());
        root.m_128405_("TaskIndex", record.taskIndex());
        root.m_128405_("Cursor", record.cursor());
        root.m_128405_("TaskCount", record.taskCount());
        root.m_128362_("SettlementId", record.settlement().settlementId());
        root.m_128405_("SoulDelta", record.settlement().delta());
        root.m_128359_("Phase", record.phase().name());
        root.m_128359_("LastError", record.lastError());
        root.m_128405_("ProcessInterval", record.executionProfile().processInterval());
        root.m_128350_("BlockMultiplier", record.executionProfile().blockMultiplier());
        root.m_128379_("EffectsEnabled", record.executionProfile().effectsEnabled());
        root.m_128359_("VisualTier", record.visualTier().name());
        // The file name comes only from the retraction id, so saving a record with the same id
        // again targets the same file.
        AtomicNbtFiles.writeCompressed(path(record.retractionId()), root);
    }

    @Nullable
    public synchronized ManifestRetractionRecord load(UUID retractionId) throws IOException {
        Path path = path(retractionId);
        // An absent file gives null rather than an exception, so callers must handle null for
        // unknown ids.
        if (!Files.exists(path)) return null;
        CompoundTag root = NbtIo.m_128937_(path.toFile());
        // A read that yields no tag is reported as an IOException, like every other unreadable
        // file here.
        if (root == null) throw new IOException("empty retraction");
        ResourceLocation dimension = ResourceLocation.m_135820_(root.m_128461_("Dimension"));
        // A dimension string that does not parse yields null and is rejected here instead of
        // producing a record with no dimension.
        if (dimension == null) throw new IOException("invalid retraction dimension");
        int version = root.m_128451_("FormatVersion");
        // Files below version 2 have no execution profile fields, so they get
        // JobExecutionProfile.normal().
        JobExecutionProfile executionProfile = version >= 2
                ? new JobExecutionProfile(root.m_128451_("ProcessInterval"),
                        root.m_128457_("BlockMultiplier"), root.m_128471_("EffectsEnabled"))
                : JobExecutionProfile.normal();
        // Version 3 files with an unrecognized tier name fall back to LIGHT. Older files derive
        // the tier from their stored task count via forRetraction(0L, taskCount).
        PrefabVisualTier visualTier = version >= 3
                ? PrefabVisualTier.parseOrDefault(root.m_128461_("VisualTier"), PrefabVisualTier.LIGHT)
                : PrefabVisualTier.forRetraction(0L, root.m_128451_("TaskCount"));
        return new ManifestRetractionRecord(
                root.m_128342_("RetractionId"), root.m_128342_("DeploymentId"),
                root.m_128342_("BlueprintId"), root.m_128342_("ActorId"), dimension,
                root.m_128451_("TaskIndex"), root.m_128451_("Cursor"), root.m_128451_("TaskCount"),
                new SoulSettlement(root.m_128342_("SettlementId"), root.m_128451_("SoulDelta")),
                ManifestRetractionPhase.valueOf(root.m_128461_("Phase")),
                root.m_128461_("LastError"), executionProfile, visualTier);
    }

    public synchronized List<ManifestRetractionRecord> all() throws IOException {
        // A directory that was never created means no retractions, returned as an empty immutable
        // list.
        if (!Files.exists(directory)) return List.of();
        List<ManifestRetractionRecord> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            // Only names ending in ".nbt" are read. Stripping the last 4 characters turns
            // "<uuid>.nbt" back into the UUID string. A name that is not a UUID makes
            // UUID.fromString throw and ends the whole listing.
            for (Path file : files.filter(p -> p.toString().endsWith(".nbt")).toList()) {
                String name = file.getFileName().toString();
                out.add(load(UUID.fromString(name.substring(0, name.length() - 4))));
            }
        }
        // The result is an immutable copy whose order follows Files.list, which does not promise
        // any order.
        return List.copyOf(out);
    }

    /**
     * This is the single mapping from retraction id to file, shared by save and load.
     */
    private Path path(UUID retractionId) { return directory.resolve(retractionId + ".nbt"); }
}
