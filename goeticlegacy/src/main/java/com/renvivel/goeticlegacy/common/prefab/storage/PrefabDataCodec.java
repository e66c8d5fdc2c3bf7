/*
 * Converts blueprint and job records to and from NBT compound tags so they can be saved and
 * reloaded. Each public write method stamps a FormatVersion. The matching read method checks that
 * version first, then uses it to decide which entries must exist and which defaults fill gaps in
 * older saves. Nested values such as structure references, transforms, bounds, settlements and
 * traits go through private write/read pairs that must use the same keys. Malformed input, such as
 * an unknown enum name, an unknown structure type or an unparsable dimension, ends in an
 * IllegalArgumentException rather than a partial record.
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
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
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
	 * Highest blueprint format written; readBlueprint accepts 1 through this value, and from 4 on
	 * a stored deployment must carry SourceKind.
	 */
	private static final int BLUEPRINT_FORMAT_VERSION = 4;
	/**
	 * Highest job format written; from 3 on readJob requires a CaptureDecorativeEntities entry,
	 * while versions 1 and 2 default that flag to true.
	 */
	private static final int JOB_FORMAT_VERSION = 3;

	private PrefabDataCodec() {
	}

	/**
	 * Owner, deployment and active operation entries are skipped when null, and readBlueprint
	 * turns their absence back into null; structure and traits go in as nested compounds.
	 */
	public static CompoundTag writeBlueprint(BlueprintRecord record) {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("FormatVersion", BLUEPRINT_FORMAT_VERSION);
		tag.m_128362_("BlueprintId", record.blueprintId());
		tag.m_128359_("Lifecycle", record.lifecycle().name());
		tag.m_128365_("Structure", writeStructureRef(record.structure()));
		tag.m_128359_("DisplayName", record.displayName());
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
	 * Reads the version before anything else so later checks can relax rules for older saves;
	 * every part is parsed before the record is built, so any failure throws without producing a
	 * record.
	 */
	public static BlueprintRecord readBlueprint(CompoundTag tag) {
		int version = requireVersion(tag, 1, BLUEPRINT_FORMAT_VERSION, "blueprint");
		UUID id = tag.m_128342_("BlueprintId");
		BlueprintLifecycle lifecycle = enumValue(BlueprintLifecycle.class, tag.m_128461_("Lifecycle"));
		StructureRef structure = readStructureRef(tag.m_128469_("Structure"));
		UUID owner = tag.m_128403_("OwnerId") ? tag.m_128342_("OwnerId") : null;
		// Only current-format blueprints must name the deployment source kind with the expected
		// tag type; older saves may lack it, and readDeployment then infers the kind from which
		// fields are present.
		if (version >= BLUEPRINT_FORMAT_VERSION && tag.m_128441_("Deployment")
				&& !tag.m_128469_("Deployment").m_128425_("SourceKind", 8)) {
			throw new IllegalArgumentException("Deployment source kind is missing");
		}
		DeploymentRecord deployment = tag.m_128441_("Deployment")
				? readDeployment(tag.m_128469_("Deployment")) : null;
		// Version 1 saves, or any save without a Traits compound, derive traits from the structure
		// via BlueprintTraits.infer instead of stored values.
		BlueprintTraits traits = version >= 2 && tag.m_128425_("Traits", 10)
				? readTraits(tag.m_128469_("Traits"), structure) : BlueprintTraits.infer(structure);
		return new BlueprintRecord(id, lifecycle, structure, tag.m_128461_("DisplayName"), owner, deployment,
				tag.m_128454_("Revision"), tag.m_128403_("ActiveOperationId")
						? tag.m_128342_("ActiveOperationId") : null, traits);
	}

	/**
	 * Execution profile fields are flattened into the job compound rather than nested, and readJob
	 * supplies a default for each one that is absent.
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
		tag.m_128379_("CaptureDecorativeEntities", record.captureDecorativeEntities());
		ListTag conflicts = new ListTag();
		// Each conflict becomes a compound holding its block position packed into one long plus
		// its reason text.
		for (JobConflict conflict : record.conflicts()) {
			CompoundTag entry = new CompoundTag();
			entry.m_128356_("Pos", conflict.position().m_121878_());
			entry.m_128359_("Reason", conflict.reason());
			conflicts.add(entry);
		}
		tag.m_128365_("Conflicts", conflicts);
		return tag;
	}

	public static PrefabJobRecord readJob(CompoundTag tag) {
		int version = requireVersion(tag, 1, JOB_FORMAT_VERSION, "job");
		// From format 3 on, a missing or wrongly typed CaptureDecorativeEntities entry aborts the
		// load instead of defaulting.
		if (version >= JOB_FORMAT_VERSION && !tag.m_128425_("CaptureDecorativeEntities", 1)) {
			throw new IllegalArgumentException("Job entity policy missing or invalid; retain journal for review");
		}
		ResourceLocation dimension = requireLocation(tag.m_128461_("Dimension"));
		List<JobConflict> conflicts = new ArrayList<>();
		// Only compound elements of Conflicts are read, and each Pos long is unpacked back into a
		// BlockPos.
		ListTag conflictTags = tag.m_128437_("Conflicts", 10);
		for (int i = 0; i < conflictTags.size(); i++) {
			CompoundTag entry = conflictTags.m_128728_(i);
			conflicts.add(new JobConflict(BlockPos.m_122022_(entry.m_128454_("Pos")), entry.m_128461_("Reason")));
		}
		JobType type = enumValue(JobType.class, tag.m_128461_("Type"));
		JobPhase phase = enumValue(JobPhase.class, tag.m_128461_("Phase"));
		// Saves without QuarantineCursor start it at 0.
		int quarantineCursor = tag.m_128441_("QuarantineCursor") ? tag.m_128451_("QuarantineCursor") : 0;
		int cursor = tag.m_128451_("Cursor");
		// Retractions saved without a quarantine cursor restart in the quarantine phase.
		if (!tag.m_128441_("QuarantineCursor") && type == JobType.RETRACT && phase == JobPhase.APPLYING) {
			phase = JobPhase.QUARANTINING;
			// Cursor resets so the quarantine pass begins from its start; e.g. a RETRACT saved at
			// APPLYING with Cursor 40 and no QuarantineCursor reloads as QUARANTINING with both
			// cursors at 0.
			cursor = 0;
		}
		// Absent profile entries fall back to a process interval of 3, a block multiplier of 1 and
		// effects enabled. A missing placement policy becomes FORCE_OVERWRITE. CaptureAllEntities
		// is always false for version 1, and CaptureDecorativeEntities is always true for versions
		// 1 and 2.
		return new PrefabJobRecord(tag.m_128342_("JobId"), tag.m_128342_("BlueprintId"),
				tag.m_128342_("ActorId"), type, phase, dimension,
				readBounds(tag.m_128469_("Bounds")), readStructureRef(tag.m_128469_("Source")),
				tag.m_128441_("Result") ? readStructureRef(tag.m_128469_("Result")) : null,
				readTransform(tag.m_128469_("Transform")), tag.m_128454_("ExpectedRevision"),
				quarantineCursor, cursor,
				new JobExecutionProfile(
						tag.m_128441_("ProcessInterval") ? tag.m_128451_("ProcessInterval") : 3,
						tag.m_128441_("BlockMultiplier") ? tag.m_128457_("BlockMultiplier") : 1f,
						!tag.m_128441_("EffectsEnabled") || tag.m_128471_("EffectsEnabled")),
				tag.m_128441_("BlockPlacementPolicy")
						? enumValue(BlockPlacementPolicy.class, tag.m_128461_("BlockPlacementPolicy"))
						: BlockPlacementPolicy.FORCE_OVERWRITE,
				readSettlement(tag.m_128469_("SoulSettlement")), conflicts,
				version >= 2 && tag.m_128471_("CaptureAllEntities"),
				version < JOB_FORMAT_VERSION || tag.m_128471_("CaptureDecorativeEntities"));
	}

	/**
	 * Writes a Type discriminator plus that variant's fields; blob and manifest share the BlobId
	 * key, so only Type tells them apart. Any StructureRef outside these four variants throws.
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
	 * Mirrors writeStructureRef by switching on the Type text; a value other than the four written
	 * names throws.
	 */
	private static StructureRef readStructureRef(CompoundTag tag) {
		return switch (tag.m_128461_("Type")) {
			// TemplateId.parse turns the stored text back into the id that writeStructureRef wrote
			// with toString.
			case "catalog" -> new StructureRef.Catalog(TemplateId.parse(tag.m_128461_("TemplateId")),
					tag.m_128461_("ContentHash"));
			case "blob" -> new StructureRef.Blob(tag.m_128461_("BlobId"));
			case "manifest" -> new StructureRef.Manifest(tag.m_128461_("BlobId"));
			case "missing" -> new StructureRef.Missing(tag.m_128461_("LegacyCaptureId"),
					tag.m_128461_("LegacyTemplateName"), tag.m_128461_("Reason"));
			default -> throw new IllegalArgumentException("Unknown StructureRef type: "
					+ tag.m_128461_("Type"));
		};
	}

	/**
	 * SourceKind is LEGACY exactly when there is no source operation id, and then neither
	 * SourceOperationId nor VisualTier is written; readDeployment rejects tags that break this
	 * pairing.
	 */
	public static CompoundTag writeDeployment(DeploymentRecord deployment) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("SourceKind", deployment.sourceOperationId() == null
				? "LEGACY" : "CURRENT_PLACEMENT");
		tag.m_128359_("Dimension", deployment.dimension().toString());
		tag.m_128365_("Transform", writeTransform(deployment.transform()));
		tag.m_128365_("Bounds", writeBounds(deployment.bounds()));
		if (deployment.sourceOperationId() != null) {
			tag.m_128362_("SourceOperationId", deployment.sourceOperationId());
			tag.m_128359_("VisualTier", deployment.visualTier().name());
		}
		return tag;
	}

	public static DeploymentRecord readDeployment(CompoundTag tag) {
		// The dimension is validated first, so a bad dimension fails before any source-kind
		// checks.
		ResourceLocation dimension = requireLocation(tag.m_128461_("Dimension"));
		if (tag.m_128441_("SourceKind")) {
			String kind = tag.m_128461_("SourceKind");
			// Rejects an unknown kind, a CURRENT_PLACEMENT without a SourceOperationId UUID, or a
			// LEGACY entry that still carries SourceOperationId or VisualTier.
			if ((!kind.equals("LEGACY") && !kind.equals("CURRENT_PLACEMENT"))
					|| (kind.equals("CURRENT_PLACEMENT") && !tag.m_128403_("SourceOperationId"))
					|| (kind.equals("LEGACY") && (tag.m_128441_("SourceOperationId")
					|| tag.m_128441_("VisualTier")))) {
				throw new IllegalArgumentException("Invalid deployment source kind");
			}
		}
		// With neither current-placement field present, the deployment is read as legacy whether
		// or not SourceKind was stored.
		if (!tag.m_128441_("SourceOperationId") && !tag.m_128441_("VisualTier")) {
			return new DeploymentRecord(dimension, readTransform(tag.m_128469_("Transform")),
					readBounds(tag.m_128469_("Bounds")));
		}
		// Reached for CURRENT_PLACEMENT or for older tags holding one current-placement field;
		// both the UUID and a VisualTier of the expected type are then required, e.g. a tag with
		// only VisualTier fails here.
		if (!tag.m_128403_("SourceOperationId") || !tag.m_128425_("VisualTier", 8)) {
			throw new IllegalArgumentException("Incomplete current deployment description");
		}
		return new DeploymentRecord(dimension, readTransform(tag.m_128469_("Transform")),
				readBounds(tag.m_128469_("Bounds")), tag.m_128342_("SourceOperationId"),
				enumValue(PrefabVisualTier.class, tag.m_128461_("VisualTier")));
	}

	/**
	 * Stores the origin as a packed long, both rotations and the mirror by enum name, the pivot as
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
	 * A tag without Mirror reads as Mirror.NONE; the other entries have no fallback here, and a
	 * bad rotation name throws through enumValue.
	 */
	private static StructureTransform readTransform(CompoundTag tag) {
		return new StructureTransform(BlockPos.m_122022_(tag.m_128454_("Origin")),
				enumValue(Rotation.class, tag.m_128461_("PlacementRotation")),
				enumValue(Rotation.class, tag.m_128461_("SelfRotation")),
				tag.m_128441_("Mirror") ? enumValue(Mirror.class, tag.m_128461_("Mirror")) : Mirror.NONE,
				new Vec3(tag.m_128459_("PivotX"), tag.m_128459_("PivotY"), tag.m_128459_("PivotZ")),
				new Vec3i(tag.m_128451_("SizeX"), tag.m_128451_("SizeY"), tag.m_128451_("SizeZ")));
	}

	/**
	 * Saves the six corner coordinates as separate ints, which readBounds passes back to the
	 * BoundingBox constructor in the same min-then-max order.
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

	private static BoundingBox readBounds(CompoundTag tag) {
		return new BoundingBox(tag.m_128451_("MinX"), tag.m_128451_("MinY"), tag.m_128451_("MinZ"),
				tag.m_128451_("MaxX"), tag.m_128451_("MaxY"), tag.m_128451_("MaxZ"));
	}

	/**
	 * A settlement is kept as its UUID and integer delta under SettlementId and Delta, the keys
	 * readSettlement reads.
	 */
	private static CompoundTag writeSettlement(SoulSettlement settlement) {
		CompoundTag tag = new CompoundTag();
		tag.m_128362_("SettlementId", settlement.settlementId());
		tag.m_128405_("Delta", settlement.delta());
		return tag;
	}

	private static SoulSettlement readSettlement(CompoundTag tag) {
		return new SoulSettlement(tag.m_128342_("SettlementId"), tag.m_128451_("Delta"));
	}

	private static CompoundTag writeTraits(BlueprintTraits traits) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Origin", traits.origin().name());
		tag.m_128359_("TemplateName", traits.templateName());
		tag.m_128379_("DirectActivate", traits.directActivate());
		tag.m_128379_("OneUse", traits.oneUse());
		tag.m_128379_("FirstDeploymentPending", traits.firstDeploymentPending());
		return tag;
	}

	/**
	 * When FirstDeploymentPending is absent it is inferred: true for STARTER, true for PREFAB only
	 * with a catalog structure, otherwise false; e.g. a PREFAB backed by a blob reads as not
	 * pending.
	 */
	private static BlueprintTraits readTraits(CompoundTag tag, StructureRef structure) {
		BlueprintOrigin origin = enumValue(BlueprintOrigin.class, tag.m_128461_("Origin"));
		boolean pending = tag.m_128441_("FirstDeploymentPending")
				? tag.m_128471_("FirstDeploymentPending")
				: origin == BlueprintOrigin.STARTER
				|| (origin == BlueprintOrigin.PREFAB && structure instanceof StructureRef.Catalog);
		return new BlueprintTraits(origin, tag.m_128461_("TemplateName"),
				tag.m_128471_("DirectActivate"), tag.m_128471_("OneUse"), pending);
	}

	/**
	 * Accepts FormatVersion in the inclusive range minimum to maximum; for blueprints that is 1 to
	 * 4, so a tag marked 5 is refused instead of misread.
	 */
	private static int requireVersion(CompoundTag tag, int minimum, int maximum, String kind) {
		int version = tag.m_128451_("FormatVersion");
		if (version < minimum || version > maximum) {
			throw new IllegalArgumentException("Unsupported prefab " + kind + " format version: " + version);
		}
		return version;
	}

	private static ResourceLocation requireLocation(String value) {
		// The parser returns null for malformed text, which is turned into an exception naming the
		// bad value.
		ResourceLocation location = ResourceLocation.m_135820_(value);
		if (location == null) {
			throw new IllegalArgumentException("Invalid resource location: " + value);
		}
		return location;
	}

	/**
	 * Enum.valueOf matches names exactly and throws on unknown ones; the rethrow keeps the cause
	 * but names the enum type, e.g. Invalid JobPhase: FOO.
	 */
	private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException exception) {
			throw new IllegalArgumentException("Invalid " + type.getSimpleName() + ": " + value, exception);
		}
	}
}
