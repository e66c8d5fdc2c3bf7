/*
 * Chooses one of three ways to undo a blueprint's structure and reports the outcome as a Result. A
 * record still DEPLOYING or ROLLING_BACK gets a RollbackRequest against its active operation. A
 * DEPLOYED manifest structure either reuses a retraction already in progress or gets a
 * RetractRequest tied to its latest matching completed deployment. Any other DEPLOYED structure
 * goes through the legacy retract job. Every route first migrates the stack's legacy state into a
 * registry record. The private helpers build the request identity, context and settlement for all
 * three routes, and exceptions become failed Results.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestContext;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.request.RetractRequest;
import com.renvivel.goeticlegacy.common.prefab.request.RollbackRequest;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.DeployState;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.io.IOException;
import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TransactionalRetractBridge {
    private TransactionalRetractBridge() {}

    public static Result start(ServerPlayer player,
                               ItemStack stack) {
        // Falls back to the normal execution profile.
        return start(player, stack, JobExecutionProfile.normal());
    }

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               JobExecutionProfile profile) {
        // The placement policy given here is not read again in this class; the full start uses
        // only the source's profile, id and context.
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"),
                profile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
        return start(player, stack, source);
    }

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               PrefabInteractionSource source) {
        JobExecutionProfile profile = source.executionProfile();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Fails early, because every route below needs the runtime's blobs, operations or
        // dispatcher.
        if (runtime == null) {
            return Result.failed("prefab Job runtime is unavailable");
        }
        try {
            // Later reads use the projected stack, not the caller's original.
            stack = ConstructionCarrierService.projectPhysical(player, stack);
            UUID legacyId = LegacyBlueprintMigrator.getBlueprintId(stack);
            DeployState legacy = legacyId == null ? null : BlueprintSavedData.get(
                            player.m_284548_())
                    .get(legacyId);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(
                    player.m_284548_());
            // The registry is read before migration so the policy gate below can see the
            // blueprint's current lifecycle.
            BlueprintRecord existing = legacyId == null ? null : registry.get(legacyId);
            // requireRetraction is skipped only for a record that is DEPLOYING or ROLLING_BACK.
            // Rolling back an in-flight operation therefore never passes through that check.
            if (existing == null
                    || (existing.lifecycle() != BlueprintLifecycle.DEPLOYING
                    && existing.lifecycle() != BlueprintLifecycle.ROLLING_BACK)) {
                PrefabServerPolicy.requireRetraction();
            }
            LegacyBlueprintMigrator.MigrationResult migration = LegacyBlueprintMigrator.migrate(stack,
                    legacy, registry, runtime.blobs(), PrefabTemplateManager.getInstance()
                            .snapshot());
            BlueprintRecord record = migration.record();
            // In-flight branch: both DEPLOYING and ROLLING_BACK qualify, provided an active
            // operation id is recorded.
            if (record != null && (record.lifecycle() == BlueprintLifecycle.DEPLOYING
                    || record.lifecycle() == BlueprintLifecycle.ROLLING_BACK)
                    && record.activeOperationId() != null) {
                UUID operationId = record.activeOperationId();
                // Scans every journalled operation for the active id; the first match is used.
                DeploymentOperationRecord deployment = runtime.operations()
                        .all()
                        .stream()
                        .filter(value -> value.operationId()
                                .equals(operationId))
                        .findFirst()
                        .orElse(null);
                // Without the journal entry there is no settlement to reverse, so no rollback is
                // submitted.
                if (deployment == null) {
                    return Result.failed("active manifest deployment journal is missing");
                }
                // Refunds what the deploy charged. A deploy delta of -40 gives a refund of 40, and
                // a zero or positive delta gives 0.
                int refund = Math.max(0, -deployment.soulSettlement()
                        .delta());
                // The rollback identity is keyed on the deploy's expected revision and the
                // operation id, not on the record's current revision.
                UUID requestId = requestId("rollback", player, record
                                .blueprintId(),
                        deployment.expectedBlueprintRevision(),
                        source.sourceId() + "/" + operationId);
                // The request carries the record's current revision alongside the operation id it
                // rolls back.
                RollbackRequest rollback = new RollbackRequest(context(player, requestId, source),
                        record.blueprintId(), record
                        .revision(),
                        operationId,
                        profile,
                        settlement("rollback", requestId,
                                refund));
                ManifestRetractionRecord retraction = new PrefabRequestDispatcher(
                        runtime).submit(
                        player, rollback);
                return Result.started(retraction.retractionId());
            }
            // Past the in-flight branch, only DEPLOYED records can be retracted.
            if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                return Result.failed("blueprint is not DEPLOYED: "
                        + (record == null ? migration.status() : record.lifecycle()));
            }
            if (record.structure() instanceof StructureRef.Manifest) {
                // Reuses a non-terminal retraction for the same blueprint unless its mode is
                // ENCOUNTER_OWNED_TOP_DOWN. Its settlement is validated and its id returned, so no
                // second retraction is submitted.
                ManifestRetractionRecord active = runtime.manifestRetractions()
                        .stream()
                        .filter(value -> value.blueprintId()
                                .equals(record.blueprintId()) && !value.phase()
                                .terminal()
                                && value
                                .mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN)
                        .findFirst()
                        .orElse(null);
                if (active != null) {
                    runtime.retractionSoulCosts()
                            .validate(active.retractionId(), active.actorId(), active.blueprintId(),
                                    active.settlement());
                    return Result.started(active.retractionId());
                }
                // Picks the completed deployment (with or without exceptions) whose dimension and
                // transform match the record's deployment. Among several matches it takes the
                // highest expectedBlueprintRevision. A record with no deployment matches nothing.
                DeploymentOperationRecord deployment = runtime.operations()
                        .all()
                        .stream()
                        .filter(value -> value.blueprintId()
                                .equals(record.blueprintId())
                                && (value.phase() == DeploymentOperationPhase.COMPLETED
                                || value.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)
                                && record.deployment() != null && value.dimension()
                                .equals(record.deployment()
                                        .dimension()) && value.transform()
                                .equals(record.deployment()
                                        .transform()))
                        .max(Comparator.comparingLong(DeploymentOperationRecord::expectedBlueprintRevision))
                        .orElse(null);
                if (deployment == null) {
                    return Result.failed("manifest deployment journal is missing");
                }
                // The retraction identity ends with the chosen deployment's operation id.
                UUID requestId = requestId("retract", player, record.blueprintId(),
                        record.revision(),
                        source.sourceId() + "/" + deployment.operationId());
                // The settlement comes from the runtime's retraction quote, not from the
                // deployment's own settlement.
                SoulSettlement settlement = runtime.quoteRetraction(player, record, requestId);
                RetractRequest retract = new RetractRequest(context(player, requestId, source), record
                        .blueprintId(),
                        record.revision(),
                        profile,
                        settlement, PrefabEntityCapture.effectiveCaptureAll(
                        player), true
                );
                ManifestRetractionRecord retraction = new PrefabRequestDispatcher(
                        runtime).submit(
                        player, retract);
                return Result.started(retraction.retractionId());
            }
            // Non-manifest fallback: it uses a distinct command name and a "/legacy" suffix, so
            // its identity inputs differ from the manifest route's.
            UUID requestId = requestId("legacy-retract", player, record.blueprintId(),
                    record.revision(), source.sourceId() + "/legacy");
            SoulSettlement settlement = runtime.quoteRetraction(player, record, requestId);
            RetractRequest retract = new RetractRequest(context(player, requestId, source),
                    record.blueprintId(), record
                    .revision(),
                    profile,
                    settlement, PrefabEntityCapture.effectiveCaptureAll(player)
            );
            // Submitted as a legacy job, so the started id is a job id rather than a retraction
            // id.
            PrefabJobRecord job = new PrefabRequestDispatcher(runtime)
                    .submitLegacyRetract(player, retract);
            return Result.started(job.jobId());
        } catch (IOException | RuntimeException exception) {
            // A null exception message is replaced by the exception's simple class name.
            return Result.failed(exception.getMessage() == null ? exception.getClass()
                    .getSimpleName() : exception.getMessage());
        }
    }

    /**
     * Every retract-side identity shares the player's id and the dimension location; only the
     * command, revision and source string vary.
     */
    private static UUID requestId(String command,
                                  ServerPlayer player,
                                  UUID blueprintId,
                                  long revision,
                                  String source) {
        return PrefabRequestIdentity.stable(command, player.m_20148_(), blueprintId, revision,
                player.m_284548_().m_46472_().m_135782_(), source);
    }

    private static PrefabRequestContext context(ServerPlayer player,
                                                UUID requestId,
                                                PrefabInteractionSource source) {
        // Delegates to the source, so each interaction source decides the request context.
        return source.context(player, requestId);
    }

    /**
     * The refund passes through unchanged as the delta: positive here, while the deploy side
     * passes a negated cost.
     */
    private static SoulSettlement settlement(String command,
                                             UUID requestId,
                                             int refund) {
        return new SoulSettlement(PrefabRequestIdentity.settlement(command, requestId), refund);
    }

    /**
     * A failed Result has a null jobId and a non-empty error; a started one has an empty error.
     */
    public record Result(boolean started,
                         @Nullable UUID jobId,
                         String error) {
        static Result started(UUID jobId) {
            return new Result(true, jobId, "");
        }

        static Result failed(String error) {
            return new Result(false, null, error);
        }
    }
}
