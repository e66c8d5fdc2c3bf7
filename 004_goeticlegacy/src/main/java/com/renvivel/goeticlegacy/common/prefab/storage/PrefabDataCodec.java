/*
 * Converts blueprint and job records to and from NBT compound tags for storage, stamping each tag
 * with a format version that is checked on read. The write methods emit every field but leave out
 * optional ones when they are null, and the read methods accept every version from 1 up to the
 * current one and fill in defaults for keys that older tags lack. Each nested value (structure
 * reference, transform, bounds, deployment, settlement, traits) has a private write/read pair, and
 * the key names in each pair must stay in step. Enums are stored by constant name, so renaming a
 * constant makes existing saved tags unreadable.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateId;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobConflict;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.JobType;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class PrefabDataCodec {
    /**
     * Highest blueprint format this codec writes. readBlueprint still accepts versions 1 and 2, so
     * raising this needs a matching read branch for any new keys.
     */
    private static final int BLUEPRINT_FORMAT_VERSION = 3;
    /**
     * Highest job format written. Version 1 job tags always read CaptureAllEntities as false.
     */
    private static final int JOB_FORMAT_VERSION = 2;

    /**
     * Static helpers only; there are no instances.
     */
    private PrefabDataCodec() {
    }

    /**
     * Structure is always written, and writeStructureRef throws IllegalArgumentException for a
     * null or unrecognised reference, so a blueprint without a structure cannot be saved.
     */
    public static CompoundTag writeBlueprint(BlueprintRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", BLUEPRINT_FORMAT_VERSION);
        tag.m_128362_("BlueprintId", record.blueprintId());
        tag.m_128359_("Lifecycle", record.lifecycle().name());
        tag.m_128365_("Structure", writeStructureRef(record.structure()));
        tag.m_128359_("DisplayName", record.displayName());
        // Optional fields are omitted rather than written as placeholders. readBlueprint uses the
        // presence of each key to decide whether to restore the value or null.
        if (record.ownerId() != null) {
            tag.m_128362_("OwnerId", record.ownerId());
        }
        if (record.deployment() != null) {
            tag.m_128365_("Deployment", writeDeployment(record.deployment()));
        }
        if (record.activeOperationId() != null) {
            tag.m_128362_("ActiveOperationId", record.activeOperationId());
        }
        tag.m_128356_("Revision", record.revision());
        tag.m_128365_("Traits", writeTraits(record.traits()));
        return tag;
    }

    /**
     * Reads any blueprint format from 1 to BLUEPRINT_FORMAT_VERSION. An out-of-range version, an
     * unknown lifecycle name or an unknown structure Type throws IllegalArgumentException instead
     * of returning a partial record.
     */
    public static BlueprintRecord readBlueprint(CompoundTag tag) {
        int version = requireVersion(tag, 1, BLUEPRINT_FORMAT_VERSION, "blueprint");
        UUID id = tag.m_128342_("BlueprintId");
        BlueprintLifecycle lifecycle = enumValue(BlueprintLifecycle.class, tag.m_128461_("Lifecycle"));
        StructureRef structure = readStructureRef(tag.m_128469_("Structure"));
        // Owner and ActiveOperationId come back as null when their key is absent, which mirrors
        // how the writer omits them.
        UUID owner = tag.m_128403_("OwnerId") ? tag.m_128342_("OwnerId") : null;
        DeploymentRecord deployment = tag.m_128441_("Deployment")
                ? readDeployment(tag.m_128469_("Deployment"))
                : null;
        // Traits were added in format version 2; older records infer them from the structure
        BlueprintTraits traits = version >= 2 && tag.m_128425_("Traits", 10)
                ? readTraits(tag.m_128469_("Traits"), structure)
                : BlueprintTraits.infer(structure);
        // Argument order must match the BlueprintRecord constructor. DisplayName and Revision are
        // read without a presence check.
        return new BlueprintRecord(
                id,
                lifecycle,
                structure,
                tag.m_128461_("DisplayName"),
                owner,
                deployment,
                tag.m_128454_("Revision"),
                tag.m_128403_("ActiveOperationId") ? tag.m_128342_("ActiveOperationId") : null,
                traits
        );
    }

    /**
     * Flattens the execution profile into three top-level keys and the conflicts into a list of
     * Pos/Reason entries. Result is the only optional field.
     */
    public static CompoundTag writeJob(PrefabJobRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", JOB_FORMAT_VERSION);
        tag.m_128362_("JobId", record.jobId());
        tag.m_128362_("BlueprintId", record.blueprintId());
        tag.m_128362_("ActorId", record.actorId());
        tag.m_128359_("Type", record.type().name());
        tag.m_128359_("Phase", record.phase().name());
        tag.m_128359_("Dimension", record.dimension().toString());
        tag.m_128365_("Bounds", writeBounds(record.bounds()));
        tag.m_128365_("Source", writeStructureRef(record.source()));
        if (record.result() != null) {
            tag.m_128365_("Result", writeStructureRef(record.result()));
        }
        tag.m_128365_("Transform", writeTransform(record.transform()));
        tag.m_128356_("ExpectedRevision", record.expectedBlueprintRevision());
        tag.m_128405_("QuarantineCursor", record.quarantineCursor());
        tag.m_128405_("Cursor", record.cursor());
        tag.m_128405_("ProcessInterval", record.executionProfile().processInterval());
        tag.m_128350_("BlockMultiplier", record.executionProfile().blockMultiplier());
        tag.m_128379_("EffectsEnabled", record.executionProfile().effectsEnabled());
        tag.m_128359_("BlockPlacementPolicy", record.blockPlacementPolicy().name());
        tag.m_128365_("SoulSettlement", writeSettlement(record.soulSettlement()));
        tag.m_128379_("CaptureAllEntities", record.captureAllEntities());
        ListTag conflicts = new ListTag();
        // Each conflict position is packed into a single number with m_121878_, which readJob
        // unpacks with BlockPos.m_122022_.
        for (JobConflict conflict : record.conflicts()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", conflict.position().m_121878_());
            entry.m_128359_("Reason", conflict.reason());
            conflicts.add(entry);
        }
        tag.m_128365_("Conflicts", conflicts);
        return tag;
    }

    /**
     * Reads job formats 1 to JOB_FORMAT_VERSION and supplies defaults for keys that may be absent:
     * quarantine cursor 0, process interval 3, block multiplier 1, effects enabled, placement
     * policy FORCE_OVERWRITE. The dimension must parse as a resource location, or the read throws.
     */
    public static PrefabJobRecord readJob(CompoundTag tag) {
        int version = requireVersion(tag, 1, JOB_FORMAT_VERSION, "job");
        ResourceLocation dimension = requireLocation(tag.m_128461_("Dimension"));
        List<JobConflict> conflicts = new ArrayList<>();
        ListTag conflictTags = tag.m_128437_("Conflicts", 10);
        for (int i = 0; i < conflictTags.size(); i++) {
            CompoundTag entry = conflictTags.m_128728_(i);
            conflicts.add(new JobConflict(BlockPos.m_122022_(entry.m_128454_("Pos")), entry.m_128461_("Reason")));
        }
        JobType type = enumValue(JobType.class, tag.m_128461_("Type"));
        JobPhase phase = enumValue(JobPhase.class, tag.m_128461_("Phase"));
        // The quarantine cursor defaults to 0 when the key is absent. The same absence also
        // triggers the phase rewrite below.
        int quarantineCursor = tag.m_128441_("QuarantineCursor")
                ? tag.m_128451_("QuarantineCursor")
                : 0;
        // This cursor may be reset to 0 by the retraction rule that follows.
        int cursor = tag.m_128451_("Cursor");
        // Retractions saved without a quarantine cursor restart in the quarantine phase
        if (!tag.m_128441_("QuarantineCursor")
                && type == JobType.RETRACT
                && phase == JobPhase.APPLYING) {
            // Example: a RETRACT job saved in APPLYING with cursor 57 and no QuarantineCursor key
            // comes back as QUARANTINING with cursor 0 and quarantine cursor 0. Jobs of other
            // types and phases keep their stored values.
            phase = JobPhase.QUARANTINING;
            cursor = 0;
        }
        // EffectsEnabled is true when the key is missing and otherwise takes the stored flag.
        // CaptureAllEntities is forced to false for version 1 tags even if the key is present.
        return new PrefabJobRecord(
                tag.m_128342_("JobId"),
                tag.m_128342_("BlueprintId"),
                tag.m_128342_("ActorId"),
                type,
                phase,
                dimension,
                readBounds(tag.m_128469_("Bounds")),
                readStructureRef(tag.m_128469_("Source")),
                tag.m_128441_("Result") ? readStructureRef(tag.m_128469_("Result")) : null,
                readTransform(tag.m_128469_("Transform")),
                tag.m_128454_("ExpectedRevision"),
                quarantineCursor,
                cursor,
                new JobExecutionProfile(
                        tag.m_128441_("ProcessInterval") ? tag.m_128451_("ProcessInterval") : 3,
                        tag.m_128441_("BlockMultiplier") ? tag.m_128457_("BlockMultiplier") : 1F,
                        !tag.m_128441_("EffectsEnabled") || tag.m_128471_("EffectsEnabled")
                ),
                tag.m_128441_("BlockPlacementPolicy")
                        ? enumValue(BlockPlacementPolicy.class, tag.m_128461_("BlockPlacementPolicy"))
                        : BlockPlacementPolicy.FORCE_OVERWRITE,
                readSettlement(tag.m_128469_("SoulSettlement")),
                conflicts,
                version >= 2 && tag.m_128471_("CaptureAllEntities")
        );
    }

    /**
     * Tags each StructureRef variant with a Type string that readStructureRef switches on. Blob
     * and Manifest both store BlobId and differ only by Type. Anything else, including null,
     * throws.
     */
    private static CompoundTag writeStructureRef(StructureRef ref) {
        CompoundTag tag = new CompoundTag();
        if (ref instanceof StructureRef.Catalog catalog) {
            tag.m_128359_("Type", "catalog");
            tag.m_128359_("TemplateId", catalog.templateId().toString());
            tag.m_128359_("ContentHash", catalog.contentHash());
        } else if (ref instanceof StructureRef.Blob blob) {
            tag.m_128359_("Type", "blob");
            tag.m_128359_("BlobId", blob.blobId());
        } else if (ref instanceof StructureRef.Manifest manifest) {
            tag.m_128359_("Type", "manifest");
            tag.m_128359_("BlobId", manifest.blobId());
        } else if (ref instanceof StructureRef.Missing missing) {
            tag.m_128359_("Type", "missing");
            tag.m_128359_("LegacyCaptureId", missing.legacyCaptureId());
            tag.m_128359_("LegacyTemplateName", missing.legacyTemplateName());
            tag.m_128359_("Reason", missing.reason());
        } else {
            throw new IllegalArgumentException("Unknown StructureRef: " + ref);
        }
        return tag;
    }

    /**
     * Exact inverse of writeStructureRef; the Type strings must match it. An unrecognised Type
     * throws rather than falling back to Missing.
     */
    private static StructureRef readStructureRef(CompoundTag tag) {
        return switch (tag.m_128461_("Type")) {
            case "catalog" -> new StructureRef.Catalog(
                    TemplateId.parse(tag.m_128461_("TemplateId")), tag.m_128461_("ContentHash")
            );
            case "blob" -> new StructureRef.Blob(tag.m_128461_("BlobId"));
            case "manifest" -> new StructureRef.Manifest(tag.m_128461_("BlobId"));
            case "missing" -> new StructureRef.Missing(
                    tag.m_128461_("LegacyCaptureId"),
                    tag.m_128461_("LegacyTemplateName"),
                    tag.m_128461_("Reason")
            );
            default -> throw new IllegalArgumentException("Unknown StructureRef type: " + tag.m_128461_("Type"));
        };
    }

    /**
     * Stores the dimension as its string form so readDeployment can parse it back with
     * requireLocation.
     */
    private static CompoundTag writeDeployment(DeploymentRecord deployment) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", deployment.dimension().toString());
        tag.m_128365_("Transform", writeTransform(deployment.transform()));
        tag.m_128365_("Bounds", writeBounds(deployment.bounds()));
        return tag;
    }

    /**
     * A dimension string that does not parse fails the whole blueprint read.
     */
    private static DeploymentRecord readDeployment(CompoundTag tag) {
        ResourceLocation dimension = requireLocation(tag.m_128461_("Dimension"));
        return new DeploymentRecord(
                dimension,
                readTransform(tag.m_128469_("Transform")),
                readBounds(tag.m_128469_("Bounds"))
        );
    }

    /**
     * Origin is packed into one number, rotations and mirror are stored by name, the pivot as
     * three doubles and the source size as three ints.
     */
    private static CompoundTag writeTransform(StructureTransform transform) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Origin", transform.origin().m_121878_());
        tag.m_128359_("PlacementRotation", transform.placementRotation().name());
        tag.m_128359_("SelfRotation", transform.selfRotation().name());
        tag.m_128359_("Mirror", transform.mirror().name());
        tag.m_128347_("PivotX", transform.pivot().f_82479_);
        tag.m_128347_("PivotY", transform.pivot().f_82480_);
        tag.m_128347_("PivotZ", transform.pivot().f_82481_);
        tag.m_128405_("SizeX", transform.sourceSize().m_123341_());
        tag.m_128405_("SizeY", transform.sourceSize().m_123342_());
        tag.m_128405_("SizeZ", transform.sourceSize().m_123343_());
        return tag;
    }

    /**
     * Mirror defaults to NONE when absent, so tags without that key read as unmirrored. The two
     * rotations have no default, and an unknown name throws through enumValue.
     */
    private static StructureTransform readTransform(CompoundTag tag) {
        return new StructureTransform(
                BlockPos.m_122022_(tag.m_128454_("Origin")),
                enumValue(Rotation.class, tag.m_128461_("PlacementRotation")),
                enumValue(Rotation.class, tag.m_128461_("SelfRotation")),
                tag.m_128441_("Mirror") ? enumValue(Mirror.class, tag.m_128461_("Mirror")) : Mirror.NONE,
                new Vec3(tag.m_128459_("PivotX"), tag.m_128459_("PivotY"), tag.m_128459_("PivotZ")),
                new Vec3i(tag.m_128451_("SizeX"), tag.m_128451_("SizeY"), tag.m_128451_("SizeZ"))
        );
    }

    /**
     * Writes the six corner coordinates under Min/Max keys, which readBounds passes back to the
     * constructor in the same order.
     */
    private static CompoundTag writeBounds(BoundingBox bounds) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("MinX", bounds.m_162395_());
        tag.m_128405_("MinY", bounds.m_162396_());
        tag.m_128405_("MinZ", bounds.m_162398_());
        tag.m_128405_("MaxX", bounds.m_162399_());
        tag.m_128405_("MaxY", bounds.m_162400_());
        tag.m_128405_("MaxZ", bounds.m_162401_());
        return tag;
    }

    /**
     * Inverse of writeBounds; the argument order is min X, Y, Z, then max X, Y, Z.
     */
    private static BoundingBox readBounds(CompoundTag tag) {
        return new BoundingBox(
                tag.m_128451_("MinX"), tag.m_128451_("MinY"), tag.m_128451_("MinZ"),
                tag.m_128451_("MaxX"), tag.m_128451_("MaxY"), tag.m_128451_("MaxZ")
        );
    }

    /**
     * Stores the settlement id and its integer delta.
     */
    private static CompoundTag writeSettlement(SoulSettlement settlement) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("SettlementId", settlement.settlementId());
        tag.m_128405_("Delta", settlement.delta());
        return tag;
    }

    /**
     * Inverse of writeSettlement. readJob calls it on the SoulSettlement compound without a
     * presence check.
     */
    private static SoulSettlement readSettlement(CompoundTag tag) {
        return new SoulSettlement(tag.m_128342_("SettlementId"), tag.m_128451_("Delta"));
    }

    /**
     * Always writes FirstDeploymentPending, so the inference in readTraits only runs for tags that
     * lack that key.
     */
    private static CompoundTag writeTraits(BlueprintTraits traits) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Origin", traits.origin().name());
        tag.m_128359_("TemplateName", traits.templateName());
        tag.m_128379_("DirectActivate", traits.directActivate());
        tag.m_128379_("OneUse", traits.oneUse());
        tag.m_128379_("FirstDeploymentPending", traits.firstDeploymentPending());
        return tag;
    }

    private static BlueprintTraits readTraits(CompoundTag tag, StructureRef structure) {
        BlueprintOrigin origin = enumValue(BlueprintOrigin.class, tag.m_128461_("Origin"));
        // Without the key, pending is inferred (&& binds tighter than ||). A STARTER blueprint is
        // pending; a PREFAB one is pending only if its structure is a Catalog reference, so a
        // PREFAB backed by a Blob reads as not pending; every other origin reads false.
        boolean pending = tag.m_128441_("FirstDeploymentPending")
                ? tag.m_128471_("FirstDeploymentPending")
                : origin == BlueprintOrigin.STARTER
                || origin == BlueprintOrigin.PREFAB && structure instanceof StructureRef.Catalog;
        return new BlueprintTraits(
                origin,
                tag.m_128461_("TemplateName"),
                tag.m_128471_("DirectActivate"),
                tag.m_128471_("OneUse"),
                pending
        );
    }

    /**
     * Returns the stored FormatVersion when it lies in the inclusive range minimum..maximum, so
     * callers can branch on it. For example, a blueprint tag with version 4 throws.
     */
    private static int requireVersion(CompoundTag tag, int minimum, int maximum, String kind) {
        int version = tag.m_128451_("FormatVersion");
        if (version < minimum || version > maximum) {
            throw new IllegalArgumentException(
                    "Unsupported prefab " + kind + " format version: " + version
            );
        }
        return version;
    }

    /**
     * Turns a null parse result into an exception that names the bad string, so a record is never
     * built with a null dimension.
     */
    private static ResourceLocation requireLocation(String value) {
        ResourceLocation location = ResourceLocation.m_135820_(value);
        if (location == null) {
            throw new IllegalArgumentException("Invalid resource location: " + value);
        }
        return location;
    }

    /**
     * Wraps Enum.valueOf so the error names the enum type and the bad value, keeping the original
     * exception as the cause.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid " + type.getSimpleName() + ": " + value, ex);
        }
    }
}
