/*
 * Persists manifest retraction records in one directory, each as a compressed NBT file named by
 * its retraction UUID. save writes every field under format version 4, and load reads one file
 * back, filling fields that older versions lacked with defaults. all loads every .nbt file in the
 * directory. All three methods are synchronized on the store instance, so reads and writes made
 * through the same store never overlap.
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

/** Stores manifest retraction records as compressed NBT files, one per retraction. */
public final class ManifestRetractionStore {
    private final Path directory;

    public ManifestRetractionStore(Path root) {
        // Normalised to an absolute path so that path() resolves files the same way regardless of
        // how the root was given.
        this.directory = root.toAbsolutePath().normalize();
    }

    public static ManifestRetractionStore inWorld(Path root) {
        // Places the store at a fixed relative path under the given root.
        return new ManifestRetractionStore(root.resolve("data/goeticlegacy/prefab/manifest_retractions"));
    }

    public synchronized void save(ManifestRetractionRecord value) throws IOException {
        CompoundTag tag = new CompoundTag();
        // load compares against this number to decide which of the later-added fields to read.
        tag.m_128405_("FormatVersion", 4);
        tag.m_128362_("RetractionId", value.retractionId());
        tag.m_128362_("DeploymentId", value.deploymentOperationId());
        tag.m_128362_("BlueprintId", value.blueprintId());
        tag.m_128362_("ActorId", value.actorId());
        tag.m_128359_("Dimension", value.dimension().toString());
        tag.m_128405_("TaskIndex", value.taskIndex());
        tag.m_128405_("Cursor", value.cursor());
        tag.m_128405_("TaskCount", value.taskCount());
        tag.m_128362_("SettlementId", value.settlement().settlementId());
        tag.m_128405_("SoulDelta", value.settlement().delta());
        tag.m_128359_("Phase", value.phase().name());
        tag.m_128359_("LastError", value.lastError());
        tag.m_128405_("ProcessInterval", value.executionProfile().processInterval());
        tag.m_128350_("BlockMultiplier", value.executionProfile().blockMultiplier());
        tag.m_128379_("EffectsEnabled", value.executionProfile().effectsEnabled());
        tag.m_128359_("VisualTier", value.visualTier().name());
        tag.m_128379_("CaptureAllEntities", value.captureAllEntities());
        // Goes to the file named by the retraction id, which is the same file load and all read
        // for that id.
        AtomicNbtFiles.writeCompressed(path(value.retractionId()), tag);
    }

    @Nullable
    public synchronized ManifestRetractionRecord load(UUID id) throws IOException {
        Path path = path(id);
        if (!Files.exists(path)) return null;
        CompoundTag t = NbtIo.m_128937_(path.toFile());
        if (t == null) throw new IOException("empty retraction");
        ResourceLocation dim = ResourceLocation.m_135820_(t.m_128461_("Dimension"));
        if (dim == null) throw new IOException("invalid retraction dimension");
        int version = t.m_128451_("FormatVersion");
        // Version 1 files have no execution profile and get the normal one.
        JobExecutionProfile profile = version >= 2
                ? new JobExecutionProfile(
                        t.m_128451_("ProcessInterval"),
                        t.m_128457_("BlockMultiplier"),
                        t.m_128471_("EffectsEnabled"))
                : JobExecutionProfile.normal();
        // Below version 3 the visual tier is derived from the task count through forRetraction;
        // from version 3 an unknown tier name falls back to LIGHT. CaptureAllEntities is read only
        // from version 4, so older files get false. A phase name unknown to the enum makes valueOf
        // throw IllegalArgumentException.
        return new ManifestRetractionRecord(
            t.m_128342_("RetractionId"), t.m_128342_("DeploymentId"), t.m_128342_("BlueprintId"),
            t.m_128342_("ActorId"), dim, t.m_128451_("TaskIndex"), t.m_128451_("Cursor"), t.m_128451_("TaskCount"),
            new SoulSettlement(t.m_128342_("SettlementId"), t.m_128451_("SoulDelta")),
            ManifestRetractionPhase.valueOf(t.m_128461_("Phase")), t.m_128461_("LastError"),
            profile,
            version >= 3
                    ? PrefabVisualTier.parseOrDefault(t.m_128461_("VisualTier"), PrefabVisualTier.LIGHT)
                    : PrefabVisualTier.forRetraction(0L, t.m_128451_("TaskCount")),
            version >= 4 && t.m_128471_("CaptureAllEntities"));
    }

    /**
     * Returns an unmodifiable list, which is empty when the directory has not been created yet.
     * Each file name minus its four-character ".nbt" suffix must parse as a UUID, or
     * UUID.fromString throws.
     */
    public synchronized List<ManifestRetractionRecord> all() throws IOException {
        if (!Files.exists(directory)) return List.of();
        List<ManifestRetractionRecord> out = new ArrayList<>();
        try (Stream<Path> stream = Files.list(directory)) {
            for (Path p : stream.filter(x -> x.toString().endsWith(".nbt")).toList()) {
                String n = p.getFileName().toString();
                // Calling load here takes the same monitor again, which Java allows because
                // synchronized locks are reentrant.
                out.add(load(UUID.fromString(n.substring(0, n.length() - 4)))); }
        }
        return List.copyOf(out);
    }

    /**
     * The id's standard string form plus ".nbt", resolved inside the store directory.
     */
    private Path path(UUID id) { return directory.resolve(id + ".nbt"); }
}
