/*
 * Starts the retraction of a blueprint carried by an item stack and reports the outcome as a
 * Result instead of throwing. The stack is first migrated into a registry record through
 * LegacyBlueprintMigrator, and the record's lifecycle then picks one of three paths. An
 * interrupted deployment gets a rollback, a deployed manifest structure gets a journaled retract,
 * and any other deployed structure gets the legacy retract job. Each path builds a request id, a
 * context from the interaction source and a soul settlement, then submits the request through a
 * new PrefabRequestDispatcher over the active runtime.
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

public final class TransactionalRetractBridge {
    private TransactionalRetractBridge() {}

    public static Result start(ServerPlayer player, ItemStack stack) {
        // Uses the normal execution profile, so callers without their own profile get the same
        // fixed bridge source as the overload below.
        return start(player, stack, JobExecutionProfile.normal());
    }

    public static Result start(ServerPlayer player, ItemStack stack, JobExecutionProfile execution) {
        // Wraps the profile in a fixed source named goeticlegacy:legacy_bridge with the
        // FORCE_OVERWRITE placement policy. Whatever its sourceId() returns also feeds into every
        // request id built later.
        PrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"),
                execution, BlockPlacementPolicy.FORCE_OVERWRITE
        );
        return start(player, stack, source);
    }

    public static Result start(ServerPlayer player, ItemStack stack, PrefabInteractionSource source) {
        JobExecutionProfile execution = source.executionProfile();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Without an active runtime there are no blobs, journals or dispatcher to use, so the call
        // fails before the stack is read.
        if (runtime == null) return Result.failed("prefab Job runtime is unavailable");
        try {
            UUID legacyBlueprintId = LegacyBlueprintMigrator.getBlueprintId(stack);
            // The legacy deploy state is looked up only when the stack carries a legacy blueprint
            // id; otherwise the migrator gets null.
            DeployState foreignLegacyState = legacyBlueprintId == null ? null
                    : BlueprintSavedData.get(player.m_284548_()).get(legacyBlueprintId);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
            LegacyBlueprintMigrator.MigrationResult migration = LegacyBlueprintMigrator.migrate(
                    stack, foreignLegacyState, registry, runtime.blobs(),
                    PrefabTemplateManager.getInstance().snapshot()
            );
            BlueprintRecord current = migration.record();
            // A record caught mid-deploy or mid-rollback with an active operation is rolled back
            // rather than retracted. This check runs before the DEPLOYED check, so such records
            // never reach that failure.
            if (current != null
                    && (current.lifecycle() == BlueprintLifecycle.DEPLOYING
                    || current.lifecycle() == BlueprintLifecycle.ROLLING_BACK)
                    && current.activeOperationId() != null) {
                UUID operationId = current.activeOperationId();
                DeploymentOperationRecord operation = runtime.operations().all().stream()
                        .filter(op -> op.operationId().equals(operationId)).findFirst().orElse(null);
                // The active operation id must match a journal entry, or there is nothing to roll
                // back against.
                if (operation == null) {
                    return Result.failed("active manifest deployment journal is missing");
                }
                // A negative settlement delta is what the operation charged, so it is refunded in
                // full. A delta of -120 gives 120, while a delta of 0 or above gives 0.
                int refund = Math.max(0, -operation.soulSettlement().delta());
                // This id uses the operation's expected revision and the operation id, while the
                // request itself carries the record's current revision.
                UUID requestId = requestId("rollback", player, current.blueprintId(),
                        operation.expectedBlueprintRevision(), source.sourceId() + "/" + operationId);
                RollbackRequest request = new RollbackRequest(
                        context(player, requestId, source), current.blueprintId(), current.revision(), operationId,
                        execution, settlement("rollback", requestId, refund)
                );
                ManifestRetractionRecord retraction = new PrefabRequestDispatcher(runtime).submit(player, request);
                return Result.started(retraction.retractionId());
            }
            // When migration produced no record, the message shows the migration status instead of
            // a lifecycle.
            if (current == null || current.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                return Result.failed("blueprint is not DEPLOYED: "
                        + (current == null ? migration.status() : current.lifecycle()));
            }
            if (current.structure() instanceof StructureRef.Manifest) {
                // Picks this blueprint's journal entry that completed, with or without exceptions,
                // in the same dimension and with the same transform as the current deployment.
                // Among those it prefers the highest expected revision. A record with no
                // deployment matches nothing and fails below.
                DeploymentOperationRecord operation = runtime.operations().all().stream()
                        .filter(op -> op.blueprintId().equals(current.blueprintId())
                                && (op.phase() == DeploymentOperationPhase.COMPLETED
                                || op.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)
                                && current.deployment() != null
                                && op.dimension().equals(current.deployment().dimension())
                                && op.transform().equals(current.deployment().transform()))
                        .max(Comparator.comparingLong(DeploymentOperationRecord::expectedBlueprintRevision))
                        .orElse(null);
                if (operation == null) {
                    return Result.failed("manifest deployment journal is missing");
                }
                int refund = 0;
                // A refund is paid only when player.m_7500_() is false and a deployment exists. It
                // is 70% of the box volume times the per-block cost, rounded up: a 10x5x4 box at
                // cost 2 gives ceil(200 * 2 * 0.7) = 280. It never exceeds what the operation charged.
                if (!player.m_7500_() && current.deployment() != null) {
                    BoundingBox bounds = current.deployment().bounds();
                    // Casting the first factor makes the whole product long, so large boxes cannot
                    // overflow int.
                    long entries = (long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_();
                    int charged = Math.max(0, -operation.soulSettlement().delta());
                    // With 150 charged and the 280 from the example above, the refund is capped to
                    // 150.
                    refund = (int) Math.min(charged,
                            Math.ceil(entries * PrefabStructureDeployer.soulCostPerBlock() * 0.7D));
                }
                // Unlike the rollback id, this one is keyed by the current revision and the
                // matched operation's id.
                UUID requestId = requestId("retract", player, current.blueprintId(), current.revision(),
                        source.sourceId() + "/" + operation.operationId());
                RetractRequest request = new RetractRequest(
                        context(player, requestId, source), current.blueprintId(), current.revision(),
                        execution, settlement("retract", requestId, refund)
                );
                ManifestRetractionRecord retraction = new PrefabRequestDispatcher(runtime).submit(player, request);
                return Result.started(retraction.retractionId());
            }
            // Non-manifest structures take the legacy retract path, with a refund of 70% of the
            // box volume cost.
            int refundSouls = 0;
            // No journal entry is consulted here, so the refund comes from the box alone, using
            // the same 70% formula as the manifest path.
            if (!player.m_7500_() && current.deployment() != null) {
                BoundingBox bounds = current.deployment().bounds();
                long volume = (long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_();
                refundSouls = (int) Math.ceil(volume * PrefabStructureDeployer.soulCostPerBlock() * 0.7D);
            }
            UUID requestId = requestId("legacy-retract", player, current.blueprintId(), current.revision(),
                    source.sourceId() + "/legacy");
            RetractRequest request = new RetractRequest(
                    context(player, requestId, source), current.blueprintId(), current.revision(),
                    execution, settlement("legacy-retract", requestId, refundSouls)
            );
            // This path yields a job record, so the Result carries its job id. The other two paths
            // carry a retraction id in the same field.
            PrefabJobRecord job = new PrefabRequestDispatcher(runtime).submitLegacyRetract(player, request);
            return Result.started(job.jobId());
        } catch (IOException | RuntimeException e) {
            // Both checked and runtime failures become a failed Result; a null message falls back
            // to the exception's simple class name.
            return Result.failed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * Passes the prefix, player.m_20148_(), blueprint id, revision, a value read from the player's
     * level and the source identity to PrefabRequestIdentity.stable.
     */
    private static UUID requestId(String prefix, ServerPlayer player, UUID blueprintId, long revision,
                                 String sourceIdentity) {
        return PrefabRequestIdentity.stable(prefix, player.m_20148_(), blueprintId, revision,
                player.m_284548_().m_46472_().m_135782_(), sourceIdentity);
    }

    private static PrefabRequestContext context(ServerPlayer player, UUID requestId, PrefabInteractionSource source) {
        return source.context(player, requestId);
    }

    /**
     * The settlement gets its own id, derived from the same prefix and the request id, and is
     * paired with the refund amount.
     */
    private static SoulSettlement settlement(String prefix, UUID requestId, int refundSouls) {
        return new SoulSettlement(PrefabRequestIdentity.settlement(prefix, requestId), refundSouls);
    }

    /**
     * A started Result holds the id and an empty error; a failed one holds a null id and the
     * message.
     */
    public record Result(boolean started, @Nullable UUID jobId, String error) {
        static Result started(UUID jobId) { return new Result(true, jobId, ""); }
        static Result failed(String error) { return new Result(false, null, error); }
    }
}
