/*
 * Turns a blueprint item into a request for the transactional job runtime and reports whether one
 * started. The item is first migrated into a registry record, which then chooses the path. A
 * record caught in DEPLOYING or ROLLING_BACK with an active operation gets a rollback. A DEPLOYED
 * record backed by a manifest gets a retract tied to its newest matching completed operation. Any
 * other DEPLOYED record goes through the legacy retract submission. IO and runtime exceptions are
 * caught and returned as a failed Result with a message.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestContext;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.request.RetractRequest;
import com.renvivel.goeticlegacy.common.prefab.request.RollbackRequest;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.DeployState;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.io.IOException;
import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** In-place adapter from legacy Remove Blueprint to the transactional retraction engine. */
public final class TransactionalRetractBridge {
    private TransactionalRetractBridge() {}
    /**
     * Either started with a job or retraction id and an empty error, or not started with a null id
     * and a message; only the two factories below build it here.
     */
    public record Result(boolean started, @Nullable UUID jobId, String error) {
        static Result started(UUID jobId) { return new Result(true, jobId, ""); }
        static Result failed(String error) { return new Result(false, null, error); }
    }

    public static Result start(ServerPlayer player, ItemStack blueprint) {
        return start(player, blueprint, JobExecutionProfile.normal());
    }
    /**
     * The fixed source uses the source id goeticlegacy:legacy_bridge and FORCE_OVERWRITE
     * placement. Its sourceId goes into every request id built below, so callers passing their own
     * source get different ids for the same blueprint state.
     */
    public static Result start(ServerPlayer player, ItemStack blueprint, JobExecutionProfile executionProfile) {
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"),
                executionProfile, BlockPlacementPolicy.FORCE_OVERWRITE);
        return start(player, blueprint, source);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, PrefabInteractionSource source) {
        JobExecutionProfile executionProfile = source.executionProfile();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // With no active runtime nothing is migrated or submitted.
        if (runtime == null) return Result.failed("prefab Job runtime is unavailable");
        try {
            UUID legacyId = LegacyBlueprintMigrator.getBlueprintId(blueprint);
            // The legacy deploy state is only looked up when the item carries a blueprint id;
            // otherwise migrate receives null.
            DeployState legacyState = legacyId == null ? null : BlueprintSavedData.get(player.m_284548_()).get(legacyId);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
            LegacyBlueprintMigrator.MigrationResult migration = LegacyBlueprintMigrator.migrate(
                    blueprint, legacyState, registry, runtime.blobs(), PrefabTemplateManager.getInstance().snapshot());
            // The record can be null after migration; the DEPLOYED check below then reports
            // migration.status() instead of a lifecycle.
            BlueprintRecord record = migration.record();
            // This in-flight check runs before the DEPLOYED check, so an interrupted deployment is
            // rolled back rather than rejected as not deployed.
            if (record != null && (record.lifecycle() == BlueprintLifecycle.DEPLOYING
                    || record.lifecycle() == BlueprintLifecycle.ROLLING_BACK) && record.activeOperationId() != null) {
                UUID activeId = record.activeOperationId();
                DeploymentOperationRecord op = runtime.operations().all().stream()
                        .filter(candidate -> candidate.operationId().equals(activeId))
                        .findFirst().orElse(null);
                if (op == null) return Result.failed("active manifest deployment journal is missing");
                // The refund is the negated settlement delta clamped at zero, so a delta of -300
                // refunds 300 and a positive delta refunds 0. Unlike the retract paths, there is
                // no m_7500_ check and no volume cap here.
                int fullRefund = Math.max(0, -op.soulSettlement().delta());
                // The id uses the operation's expected revision, while the request itself carries
                // the record's current revision.
                UUID requestId = requestId("rollback", player, record.blueprintId(), op.expectedBlueprintRevision(), source.sourceId() + "/" + activeId);
                RollbackRequest request = new RollbackRequest(
                        context(player, requestId, source),
                        record.blueprintId(), record.revision(), activeId, executionProfile, settlement("rollback", requestId, fullRefund));
                ManifestRetractionRecord retraction = new PrefabRequestDispatcher(runtime).submit(player, request);
                return Result.started(retraction.retractionId());
            }
            if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                return Result.failed("blueprint is not DEPLOYED: " + (record == null ? migration.status() : record.lifecycle()));
            }
            if (record.structure() instanceof StructureRef.Manifest) {
                // This picks the journal entry for this blueprint that completed, with or without
                // exceptions, in the recorded dimension and transform, keeping the highest
                // expected revision. A null deployment rejects every candidate, which ends in the
                // missing-journal failure.
                DeploymentOperationRecord currentOperation = runtime.operations().all().stream()
                        .filter(candidate -> candidate.blueprintId().equals(record.blueprintId())
                                && (candidate.phase() == DeploymentOperationPhase.COMPLETED
                                || candidate.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)
                                && record.deployment() != null
                                && candidate.dimension().equals(record.deployment().dimension())
                                && candidate.transform().equals(record.deployment().transform()))
                        .max(Comparator.comparingLong(
                                DeploymentOperationRecord::expectedBlueprintRevision))
                        .orElse(null);
                if (currentOperation == null)
                    return Result.failed("manifest deployment journal is missing");
                // A refund applies only when m_7500_ is false and a deployment is present.
                // Example: bounds of 10, 4 and 5 give a volume of 200. At a soul cost of 2 per
                // block, 200 × 2 × 0.70 = 280, and any fraction rounds up. It never exceeds what
                // the operation charged.
                int manifestRefund = 0;
                if (!player.m_7500_() && record.deployment() != null) {
                    BoundingBox bounds = record.deployment().bounds();
                    // Casting the first factor makes the whole product long, so large bounds do
                    // not overflow int during the multiply.
                    long volume = (long)bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_();
                    manifestRefund = (int)Math.min(Math.max(0, -currentOperation.soulSettlement().delta()),
                            Math.ceil(volume * PrefabStructureDeployer.soulCostPerBlock() * 0.70));
                }
                // The chosen operation's id ends the source string, so a newer deployment of the
                // same blueprint yields a different request id.
                UUID requestId = requestId("retract", player, record.blueprintId(), record.revision(), source.sourceId() + "/" + currentOperation.operationId());
                RetractRequest request = new RetractRequest(context(player, requestId, source), record.blueprintId(),
                        record.revision(), executionProfile, settlement("retract", requestId, manifestRefund),
                        PrefabEntityCapture.effectiveCaptureAll(player));
                ManifestRetractionRecord retraction = new PrefabRequestDispatcher(runtime).submit(player, request);
                return Result.started(retraction.retractionId());
            }
            // Same 70% formula as the manifest path but with no settlement cap, since no journal
            // entry is consulted. The same 200 blocks at 2 souls refund 280.
            int refund = 0;
            if (!player.m_7500_() && record.deployment() != null) {
                BoundingBox bounds = record.deployment().bounds();
                long volume = (long)bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_();
                refund = (int)Math.ceil(volume * PrefabStructureDeployer.soulCostPerBlock() * 0.70);
            }
            // The fixed "/legacy" suffix means the id here varies only with player, blueprint,
            // revision and dimension.
            UUID requestId = requestId("legacy-retract", player, record.blueprintId(), record.revision(), source.sourceId() + "/legacy");
            RetractRequest request = new RetractRequest(context(player, requestId, source), record.blueprintId(),
                    record.revision(), executionProfile, settlement("legacy-retract", requestId, refund),
                    PrefabEntityCapture.effectiveCaptureAll(player));
            // This path returns a job id where the other two return a retraction id, both carried
            // in Result.jobId.
            PrefabJobRecord job = new PrefabRequestDispatcher(runtime).submitLegacyRetract(player, request);
            return Result.started(job.jobId());
        } catch (IOException | RuntimeException exception) {
            // The exception's simple class name stands in when it has no message.
            return Result.failed(exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }

    /**
     * The player's current level dimension is part of the id along with the mode, player,
     * blueprint, revision and source string.
     */
    private static UUID requestId(String mode, ServerPlayer player, UUID blueprintId, long revision, String source) {
        return PrefabRequestIdentity.stable(mode, player.m_20148_(), blueprintId, revision,
                player.m_284548_().m_46472_().m_135782_(), source);
    }
    private static PrefabRequestContext context(
            ServerPlayer player, UUID requestId, PrefabInteractionSource source) {
        return source.context(player, requestId);
    }

    /**
     * The settlement id is derived from the mode and the request id, so each request carries its
     * own settlement identity.
     */
    private static SoulSettlement settlement(String mode, UUID requestId, int refund) {
        return new SoulSettlement(PrefabRequestIdentity.settlement(mode, requestId), refund);
    }
}
