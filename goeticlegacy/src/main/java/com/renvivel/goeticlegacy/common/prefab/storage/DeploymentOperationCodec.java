/*
 * Converts a DeploymentOperationRecord to and from an NBT compound under fixed key names. write
 * always stamps format version 6 and stores every field, with the structure transform in a nested
 * compound. read accepts versions 1 through 6 and fills each field that an older version lacked
 * with a fixed default, so older files still load as full records.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public final class DeploymentOperationCodec {
    /**
     * Stamped on every written tag; read rejects any stored version above this or below 1.
     */
    private static final int VERSION = 6;

    private DeploymentOperationCodec() {
    }

    public static CompoundTag write(DeploymentOperationRecord operation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("FormatVersion", VERSION);
        tag.m_128362_("OperationId", operation.operationId());
        tag.m_128359_("OperationKey", operation.operationKey());
        tag.m_128362_("BlueprintId", operation.blueprintId());
        tag.m_128362_("ActorId", operation.actorId());
        tag.m_128359_("Dimension", operation.dimension().toString());
        tag.m_128359_("ManifestBlob", operation.manifest().blobId());
        // The transform goes into its own nested compound, built by writeTransform and parsed by
        // readTransform.
        tag.m_128365_("Transform", writeTransform(operation.transform()));
        tag.m_128362_("JobId", operation.jobId());
        tag.m_128405_("TaskCount", operation.taskCount());
        tag.m_128356_("ExpectedBlueprintRevision", operation.expectedBlueprintRevision());
        tag.m_128359_("Phase", operation.phase().name());
        tag.m_128362_("SettlementId", operation.soulSettlement().settlementId());
        tag.m_128405_("SoulDelta", operation.soulSettlement().delta());
        tag.m_128379_("ConsumeOneUse", operation.consumeOneUse());
        tag.m_128359_("BlockPlacementPolicy", operation.blockPlacementPolicy().name());
        tag.m_128359_("VisualTheme", operation.visualTheme());
        tag.m_128405_("ProcessInterval", operation.executionProfile().processInterval());
        tag.m_128350_("BlockMultiplier", operation.executionProfile().blockMultiplier());
        tag.m_128379_("EffectsEnabled", operation.executionProfile().effectsEnabled());
        tag.m_128379_("CaptureScopeBaseline", operation.captureScopeBaseline());
        tag.m_128359_("VisualTier", operation.visualTier().name());
        tag.m_128379_("StripInitialContainerLoot", operation.stripInitialContainerLoot());
        return tag;
    }

    public static DeploymentOperationRecord read(CompoundTag tag) {
        int version = tag.m_128451_("FormatVersion");
        if (version < 1 || version > VERSION) {
            throw new IllegalArgumentException("unsupported operation version");
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // Rejects a dimension string that ResourceLocation cannot parse, before any other field is
        // built.
        if (dimension == null) {
            throw new IllegalArgumentException("invalid operation dimension");
        }
        UUID operationId = tag.m_128342_("OperationId");
        // Version 1 files have no settlement, so one is derived as a name-based UUID from the
        // operation id, with delta 0; the same file therefore always yields the same settlement
        // id.
        SoulSettlement settlement = version >= 2
            ? new SoulSettlement(tag.m_128342_("SettlementId"), tag.m_128451_("SoulDelta"))
            : new SoulSettlement(UUID.nameUUIDFromBytes(("manifest-settlement/" + operationId).getBytes(StandardCharsets.UTF_8)), 0);
        // A missing Phase means PREPARED; a name that the enum does not know makes valueOf throw
        // IllegalArgumentException.
        DeploymentOperationPhase phase = tag.m_128441_("Phase")
            ? DeploymentOperationPhase.valueOf(tag.m_128461_("Phase"))
            : DeploymentOperationPhase.PREPARED;
        // A stored COMPLETED_WITH_CONFLICTS is loaded as APPLYING, so no record read here carries
        // that phase.
        if (phase == DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS) {
            phase = DeploymentOperationPhase.APPLYING;
        }
        // Defaults for older versions: before 2, consumeOneUse is false, the policy is
        // FORCE_OVERWRITE and the theme is "silent" (a blank stored theme also becomes "silent").
        // Before 3, the profile is interval 3 and multiplier 1.0, with effects on only for version
        // 2 and a stored theme other than "silent". For example, version 2 with theme "ember"
        // gives (3, 1.0, true), and version 1 gives (3, 1.0, false). A blank version 2 theme
        // yields theme "silent" but effects on. Before 4 the baseline flag is false, before 5 the
        // tier is LIGHT (also the parse fallback), and before 6 loot stripping is off.
        return new DeploymentOperationRecord(operationId, tag.m_128461_("OperationKey"), tag.m_128342_("BlueprintId"),
            tag.m_128342_("ActorId"), dimension, new StructureRef.Manifest(tag.m_128461_("ManifestBlob")),
            readTransform(tag.m_128469_("Transform")),
            tag.m_128342_("JobId"), tag.m_128451_("TaskCount"), tag.m_128454_("ExpectedBlueprintRevision"),
            phase, settlement,
            version >= 2 && tag.m_128471_("ConsumeOneUse"), version >= 2
                ? BlockPlacementPolicy.valueOf(tag.m_128461_("BlockPlacementPolicy"))
                : BlockPlacementPolicy.FORCE_OVERWRITE, version >= 2 && !tag.m_128461_("VisualTheme").isBlank()
                ? tag.m_128461_("VisualTheme") : "silent", version >= 3
                ? new JobExecutionProfile(tag.m_128451_("ProcessInterval"), tag.m_128457_("BlockMultiplier"),
                    tag.m_128471_("EffectsEnabled"))
                : new JobExecutionProfile(3, 1.0F, version >= 2 && !"silent".equals(tag.m_128461_("VisualTheme"))),
            version >= 4 && tag.m_128471_("CaptureScopeBaseline"),
            version >= 5 ? PrefabVisualTier.parseOrDefault(tag.m_128461_("VisualTier"), PrefabVisualTier.LIGHT)
                : PrefabVisualTier.LIGHT,
            version >= 6 && tag.m_128471_("StripInitialContainerLoot"));
    }

    /**
     * Origin is written as one value that BlockPos rebuilds on read. The pivot is split into three
     * doubles, and the source size into a three-int array of x, y and z.
     */
    private static CompoundTag writeTransform(StructureTransform value) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Origin", value.origin().m_121878_());
        tag.m_128359_("PlacementRotation", value.placementRotation().name());
        tag.m_128359_("SelfRotation", value.selfRotation().name());
        tag.m_128359_("Mirror", value.mirror().name());
        tag.m_128347_("PivotX", value.pivot().f_82479_);
        tag.m_128347_("PivotY", value.pivot().f_82480_);
        tag.m_128347_("PivotZ", value.pivot().f_82481_);
        tag.m_128385_("SourceSize", new int[] {
            value.sourceSize().m_123341_(), value.sourceSize().m_123342_(), value.sourceSize().m_123343_()
        });
        return tag;
    }

    private static StructureTransform readTransform(CompoundTag tag) {
        int[] size = tag.m_128465_("SourceSize");
        // Any size array that does not hold exactly three entries is rejected, rather than indexed
        // out of range below.
        if (size.length != 3) {
            throw new IllegalArgumentException("invalid source size");
        }
        // Both rotations are required and valueOf throws on unknown names. Mirror may be absent
        // and then defaults to NONE.
        return new StructureTransform(BlockPos.m_122022_(tag.m_128454_("Origin")),
            Rotation.valueOf(tag.m_128461_("PlacementRotation")), Rotation.valueOf(tag.m_128461_("SelfRotation")),
            tag.m_128441_("Mirror") ? Mirror.valueOf(tag.m_128461_("Mirror")) : Mirror.NONE,
            new Vec3(tag.m_128459_("PivotX"), tag.m_128459_("PivotY"), tag.m_128459_("PivotZ")),
            new Vec3i(size[0], size[1], size[2]));
    }
}
