/*
 * Holds one workshop project's box, anchor, cell size, revision counters, and compile, validation
 * and approval results as an immutable record. Each stage change returns a modified copy rather
 * than mutating the record. The compact constructor re-checks the coordinate and revision rules on
 * every copy and on every load. approve only succeeds after compiled has set compiledRevision to
 * the current revision and a validation has completed with zero conflicts. save and load map the
 * record to an NBT compound and write optional parts only when they are present.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.runtime;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

/** Durable metadata of a workshop project, persisted as NBT. */
public record StructureWorkshopProject(UUID id, UUID owner, String name,
    ResourceLocation dimension, BlockPos min, BlockPos max, BlockPos anchor,
    Vec3i cellSize, long revision, @Nullable UUID activeJob, long compiledRevision,
    @Nullable StructureRef.Manifest manifest, @Nullable StructureRef.Blob definition,
    @Nullable WorkshopCompileReport report,
    @Nullable ValidationInstance validation,
    @Nullable Approval approval) {
    public static final int FORMAT = 2;

    public StructureWorkshopProject {
        // revision is at least 1, so the compiledRevision of 0 that begin sets can never equal it,
        // and approve treats such a project as not compiled.
        if (revision < 1 || compiledRevision < 0) throw new IllegalArgumentException("revision");
        // Each of the three components of max must be at least the matching component of min;
        // equal values are allowed, which gives a box one block thick on that axis.
        if (max.m_123341_() < min.m_123341_()
                || max.m_123342_() < min.m_123342_()
                || max.m_123343_() < min.m_123343_()) {
            throw new IllegalArgumentException("bounds");
        }
        // The anchor must lie inside the inclusive box: with min (0,0,0) and max (4,2,4), an
        // anchor component of 5 or -1 is rejected.
        if (anchor.m_123341_() < min.m_123341_() || anchor.m_123342_() < min.m_123342_()
                || anchor.m_123343_() < min.m_123343_() || anchor.m_123341_() > max.m_123341_()
                || anchor.m_123342_() > max.m_123342_() || anchor.m_123343_() > max.m_123343_()) {
            throw new IllegalArgumentException("anchor");
        }
        if (cellSize.m_123341_() < 1 || cellSize.m_123342_() < 1
                || cellSize.m_123343_() < 1) {
            throw new IllegalArgumentException("cellSize");
        }
    }

    /**
     * Starting a job discards every compiled artifact, the validation and the approval, and resets
     * compiledRevision to 0, so nothing from an earlier build can be approved after it.
     */
    public StructureWorkshopProject begin(UUID job) {
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, job, 0, null, null, null, null, null);
    }

    /**
     * Unlike begin, this keeps the compiled artifacts and the validation, but it drops the
     * approval.
     */
    public StructureWorkshopProject active(UUID job) {
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, job, compiledRevision, manifest, definition,
            report, validation, null);
    }

    /**
     * Replaces only the job and keeps the approval, so running a cleanup job does not revoke it.
     */
    public StructureWorkshopProject cleanupActive(UUID job) {
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, job, compiledRevision, manifest, definition,
            report, validation, approval);
    }

    /**
     * Clears the job and swaps the validation for an identical copy whose cleaned flag is true;
     * the approval is kept.
     */
    public StructureWorkshopProject cleanedValidation() {
        if (validation == null) throw new IllegalStateException("no validation copy");
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, null, compiledRevision, manifest, definition,
            report, new ValidationInstance(validation.operationId(), validation.dimension(),
                validation.origin(), validation.rotation(), validation.complete(),
                validation.conflicts(), true), approval);
    }

    public StructureWorkshopProject afterValidationCleanup() {
        if (validation == null) throw new IllegalStateException("no validation copy");
        // The condition groups as (complete and zero conflicts) or approved. A passed or approved
        // validation is kept and marked cleaned; any other validation is removed through
        // validation(null), which also clears the job.
        return validation.complete() && validation.conflicts() == 0 || approval != null
            ? cleanedValidation() : validation(null);
    }

    public StructureWorkshopProject inactivePreservingApproval() {
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, null, compiledRevision, manifest, definition,
            report, validation, approval);
    }

    /**
     * Marks the current revision as compiled and drops the previous validation and approval,
     * because those referred to older artifacts.
     */
    public StructureWorkshopProject compiled(StructureRef.Manifest ref,
        StructureRef.Blob compiledDefinition, WorkshopCompileReport compiledReport) {
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, null, revision, ref, compiledDefinition,
            compiledReport, null, null);
    }

    /**
     * Setting any validation, including null, clears both the approval and the job.
     */
    public StructureWorkshopProject validation(@Nullable ValidationInstance value) {
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, null, compiledRevision, manifest, definition,
            report, value, null);
    }

    public StructureWorkshopProject approve(UUID player, long now) {
        // Every check must hold. For example, revision 3 with compiledRevision 2, a failed report,
        // or a validation with one conflict all throw.
        if (compiledRevision != revision || manifest == null || definition == null
                || report == null || !report.successful() || validation == null
                || !validation.complete() || validation.conflicts() != 0) {
            throw new IllegalStateException("current revision has not passed compilation and validation");
        }
        // activeJob is carried over unchanged here. The approval snapshots the revision, both
        // report hashes, both blob ids and the validation operation it was granted against.
        return new StructureWorkshopProject(id, owner, name, dimension, min, max,
            anchor, cellSize, revision, activeJob, compiledRevision, manifest, definition,
            report, validation, new Approval(revision, report.sourceHash(), report.resolvedHash(),
                manifest.blobId(), definition.blobId(), validation.operationId(), player, now));
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128405_("FormatVersion", FORMAT);
        tag.m_128362_("Id", id);
        tag.m_128362_("Owner", owner);
        tag.m_128359_("Name", name);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128365_("Min", NbtUtils.m_129224_(min));
        tag.m_128365_("Max", NbtUtils.m_129224_(max));
        tag.m_128365_("Anchor", NbtUtils.m_129224_(anchor));
        // The cell size is stored as a three-int array; load rejects an array of any other length.
        tag.m_128385_("Cell", new int[]{
            cellSize.m_123341_(), cellSize.m_123342_(), cellSize.m_123343_()
        });
        tag.m_128356_("Revision", revision);
        // Nullable parts are written only when non-null, so load treats a missing key as null.
        if (activeJob != null) tag.m_128362_("ActiveJob", activeJob);
        tag.m_128356_("CompiledRevision", compiledRevision);
        if (manifest != null) tag.m_128359_("Manifest", manifest.blobId());
        if (definition != null) tag.m_128359_("Definition", definition.blobId());
        if (report != null) tag.m_128365_("Report", report.save());
        if (validation != null) tag.m_128365_("Validation", validation.save());
        if (approval != null) tag.m_128365_("Approval", approval.save());
        return tag;
    }

    public static StructureWorkshopProject load(CompoundTag tag) {
        // Format 1 and the current FORMAT are both read through the same keys; any other value
        // fails before anything else is parsed.
        int format = tag.m_128451_("FormatVersion");
        if (format != 1 && format != FORMAT) {
            throw new IllegalArgumentException("workshop project version");
        }
        int[] cell = tag.m_128465_("Cell");
        if (cell.length != 3) throw new IllegalArgumentException("workshop cell size");
        String manifest = tag.m_128461_("Manifest");
        String definition = tag.m_128461_("Definition");
        // Going through the constructor re-applies the bounds, anchor, cell and revision checks to
        // stored data, so a saved anchor outside its box fails here with IllegalArgumentException.
        return new StructureWorkshopProject(tag.m_128342_("Id"), tag.m_128342_("Owner"),
            tag.m_128461_("Name"), parse(tag.m_128461_("Dimension")),
            NbtUtils.m_129239_(tag.m_128469_("Min")), NbtUtils.m_129239_(tag.m_128469_("Max")),
            NbtUtils.m_129239_(tag.m_128469_("Anchor")), new Vec3i(cell[0], cell[1], cell[2]),
            tag.m_128454_("Revision"),
            tag.m_128403_("ActiveJob") ? tag.m_128342_("ActiveJob") : null,
            tag.m_128454_("CompiledRevision"),
            manifest.isBlank() ? null : new StructureRef.Manifest(manifest),
            definition.isBlank() ? null : new StructureRef.Blob(definition),
            tag.m_128425_("Report", 10) ? WorkshopCompileReport.load(tag.m_128469_("Report")) : null,
            tag.m_128425_("Validation", 10) ? ValidationInstance.load(tag.m_128469_("Validation")) : null,
            tag.m_128425_("Approval", 10) ? Approval.load(tag.m_128469_("Approval")) : null);
    }

    public record ValidationInstance(UUID operationId, ResourceLocation dimension,
        BlockPos origin, Rotation rotation, boolean complete, int conflicts,
        boolean cleaned) {
        /**
         * Builds an instance with cleaned set to false; only cleanedValidation produces a copy
         * with cleaned set to true.
         */
        public ValidationInstance(UUID operationId, ResourceLocation dimension, BlockPos origin,
            Rotation rotation, boolean complete, int conflicts) {
            this(operationId, dimension, origin, rotation, complete, conflicts, false);
        }

        CompoundTag save() {
            var tag = new CompoundTag();
            tag.m_128362_("OperationId", operationId);
            tag.m_128359_("Dimension", dimension.toString());
            tag.m_128365_("Origin", NbtUtils.m_129224_(origin));
            // The rotation is stored by enum constant name, and load's valueOf throws
            // IllegalArgumentException for a name that matches no constant.
            tag.m_128359_("Rotation", rotation.name());
            tag.m_128379_("Complete", complete);
            tag.m_128405_("Conflicts", conflicts);
            tag.m_128379_("Cleaned", cleaned);
            return tag;
        }

        static ValidationInstance load(CompoundTag tag) {
            return new ValidationInstance(tag.m_128342_("OperationId"),
                parse(tag.m_128461_("Dimension")), NbtUtils.m_129239_(tag.m_128469_("Origin")),
                Rotation.valueOf(tag.m_128461_("Rotation")), tag.m_128471_("Complete"),
                tag.m_128451_("Conflicts"), tag.m_128471_("Cleaned"));
        }
    }

    /**
     * Ties an approval to one revision and to the exact hashes, blob ids and validation operation
     * that passed, plus the approving player and the time value given to approve.
     */
    public record Approval(long revision, String sourceHash, String resolvedHash,
        String manifestHash, String definitionHash, UUID validationOperation, UUID approvedBy,
        long approvedAt) {
        CompoundTag save() {
            var tag = new CompoundTag();
            tag.m_128356_("Revision", revision);
            tag.m_128359_("SourceHash", sourceHash);
            tag.m_128359_("ResolvedHash", resolvedHash);
            tag.m_128359_("ManifestHash", manifestHash);
            tag.m_128359_("DefinitionHash", definitionHash);
            tag.m_128362_("ValidationOperation", validationOperation);
            tag.m_128362_("ApprovedBy", approvedBy);
            tag.m_128356_("ApprovedAt", approvedAt);
            return tag;
        }

        static Approval load(CompoundTag tag) {
            return new Approval(tag.m_128454_("Revision"), tag.m_128461_("SourceHash"),
                tag.m_128461_("ResolvedHash"), tag.m_128461_("ManifestHash"),
                tag.m_128461_("DefinitionHash"), tag.m_128342_("ValidationOperation"),
                tag.m_128342_("ApprovedBy"), tag.m_128454_("ApprovedAt"));
        }
    }

    /**
     * If parsing yields null, fails with a NullPointerException whose message carries the
     * offending text.
     */
    private static ResourceLocation parse(String value) {
        return Objects.requireNonNull(ResourceLocation.m_135820_(value),
            "invalid resource location: " + value);
    }
}
