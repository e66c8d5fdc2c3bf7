/*
 * Stores construction transaction tags as one compressed file per transaction, named by its Id
 * under the world's data directory. load and all read the files back, rejecting any whose version
 * or identity does not fit. save checks identity and version before it writes through
 * AtomicNbtFiles and logs a debug line. validAdmission is the full version 3 schema check, used
 * both here and by ReservedConstructionAdmission.matches.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.slf4j.LoggerFactory;

public final class ConstructionTransactionStore {
    private final Path root;

    public ConstructionTransactionStore(final Path world) {
        this.root = world.resolve("data/goeticlegacy/prefab/construction_transactions");
    }

    /**
     * Returns null when no file exists. It throws IOException when Version is outside 1 to 3, Id
     * is missing, or the stored Id differs from the requested one. Version 3 tags must also carry
     * Actor and Blueprint.
     */
    public CompoundTag load(final UUID id) throws IOException {
        final var file = root.resolve(id + ".nbt");
        if (!Files.exists(file)) return null;
        final var tag = NbtIo.m_128937_(file.toFile());
        if (tag == null || tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > 3
                || !tag.m_128403_("Id") || !id.equals(tag.m_128342_("Id")))
            throw new IOException("Invalid construction transaction " + id);
        if (tag.m_128451_("Version") == 3
                && (!tag.m_128403_("Actor") || !tag.m_128403_("Blueprint")))
            throw new IOException("Invalid construction admission identity " + id);
        return tag;
    }

    /**
     * save is stricter than load: it requires Actor and Blueprint at every version, and a version
     * 3 tag must also pass validAdmission. The file name comes from Id, so load with the same UUID
     * finds the file again.
     */
    public void save(CompoundTag tag) throws IOException {
        if (!tag.m_128403_("Id") || !tag.m_128403_("Actor")
                || !tag.m_128403_("Blueprint")
                || tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > 3
                || tag.m_128451_("Version") == 3 && !ConstructionTransactionStore.validAdmission(tag))
            throw new IOException("Missing construction transaction identity");
        AtomicNbtFiles.writeCompressed(
                root.resolve(tag.m_128342_("Id") + ".nbt"), tag);
        LoggerFactory.getLogger(ConstructionTransactionStore.class).debug(
                "[PrefabConstruction] tx={} actor={} blueprint={} phase={} error={}",
                tag.m_128342_("Id"), tag.m_128342_("Actor"), tag.m_128342_("Blueprint"),
                tag.m_128461_("Phase"), tag.m_128461_("Error"));
    }

    /**
     * A CHECK_FAILED tag returns early and only needs AdmissionComplete false and no Debits. Every
     * other phase needs all the listed keys. AdmissionVersion must be exactly 1,
     * AdmissionTaskCount must be positive, and BlueprintRevision and SoulCost must be
     * non-negative. Multiplier must be finite, both hashes must be 64 lowercase hex characters,
     * and Dimension must parse as a resource location.
     */
    public static boolean validAdmission(final CompoundTag tag) {
        if (!tag.m_128425_("Version", 3) || tag.m_128451_("Version") != 3
                || !tag.m_128403_("Id") || !tag.m_128403_("Actor")
                || !tag.m_128403_("Blueprint")) return false;
        if ("CHECK_FAILED".equals(tag.m_128461_("Phase")))
            return !tag.m_128471_("AdmissionComplete") && !tag.m_128441_("Debits");
        for (final var key : new String[]{
                "BlueprintRevision", "Anchor", "Target"}) if (!tag.m_128425_(key, 4)) return false;
        for (final var key : new String[]{
                "AdmissionVersion", "AdmissionTaskCount", "SoulCost", "Interval"})
            if (!tag.m_128425_(key, 3)) return false;
        for (final var key : new String[]{
                "Manifest", "Design", "Dimension", "Rotation", "Mirror",
                "PlacementPolicy", "Phase"})
            if (!tag.m_128425_(key, 8)) return false;
        if (!tag.m_128425_("Multiplier", 5) || !tag.m_128425_("Effects", 1)
                || !tag.m_128425_("AdmissionComplete", 1)
                || tag.m_128451_("AdmissionVersion") != 1
                || tag.m_128451_("AdmissionTaskCount") <= 0
                || tag.m_128454_("BlueprintRevision") < 0
                || tag.m_128451_("SoulCost") < 0
                || !Float.isFinite(tag.m_128457_("Multiplier"))
                || !tag.m_128461_("Manifest").matches("[a-f0-9]{64}")
                || !tag.m_128461_("Design").matches("[a-f0-9]{64}")
                || ResourceLocation.m_135820_(tag.m_128461_("Dimension")) == null)
            return false;
        // The enum names must parse, and the placement policy must report
        // requiresFullBoxProtection. The stored interval, multiplier and effects values must also
        // be accepted by the JobExecutionProfile constructor.
        try {
            Rotation.valueOf(tag.m_128461_("Rotation"));
            Mirror.valueOf(tag.m_128461_("Mirror"));
            if (!BlockPlacementPolicy.valueOf(tag.m_128461_("PlacementPolicy"))
                    .requiresFullBoxProtection())
                return false;
            new JobExecutionProfile(tag.m_128451_("Interval"),
                    tag.m_128457_("Multiplier"), tag.m_128471_("Effects"));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        // Phases before admission must have AdmissionComplete false and no Debits. The listed
        // later phases must have it true and carry a Debits list. An unknown phase is rejected,
        // and a RESERVED tag with AdmissionComplete false fails.
        return switch (tag.m_128461_("Phase")) {
            case "CHECKING", "CANCELLED", "CHECK_FAILED" -> !tag.m_128471_("AdmissionComplete")
                    && !tag.m_128441_("Debits");
            case "EXTRACTING", "REVIEW_REQUIRED", "RESERVED", "SUBMITTED",
                    "COMPLETED", "DELIVERY_PENDING", "DELIVERED",
                    "REFUND_PENDING", "REFUNDED", "STOPPED_REVIEW" ->
                    tag.m_128471_("AdmissionComplete") && tag.m_128425_("Debits", 9);
            default -> false;
        };
    }

    /**
     * Returns an empty list when the directory is absent. The .nbt files are sorted by path so the
     * result order is stable. A file name that is not a UUID, or any record that fails load,
     * aborts the whole listing with IOException.
     */
    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        final var records = new ArrayList<CompoundTag>();
        try (var stream = Files.list(root)) {
            for (final var path : stream.filter(p -> p.getFileName().toString()
                    .endsWith(".nbt")).sorted().toList()) {
                final var filename = path.getFileName().toString();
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
