/*
 * Keeps at most one placement session per player, covering a blueprint placement from its start
 * through adjustment and confirmation to deployment or cancellation. A session starts from a staff
 * holding a blueprint or from a blueprint item held directly. Starting migrates the blueprint,
 * requires a READY record and stores an immutable session snapshot. Every later change builds a
 * new snapshot and puts it back into the shared map, then sends it to the client. requireValid
 * guards most entry points and rechecks dimension, liveness, origin range, held item and blueprint
 * revision, so a session fails as soon as any of these drift.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeployJobPreparer;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalDeployBridge;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.DeployState;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabInteractionSync;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabToolAction;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabInteractionSessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabInteractionSessionManager.class);
    /**
     * Greatest distance the origin may move away from the origin chosen when the session began;
     * validOrigin enforces it on every check.
     */
    private static final int MAX_ADJUST_DISTANCE = 128;
    /**
     * At or above this distance, showStatus swaps the normal status line for a warning that shows
     * how much range is left.
     */
    private static final int ADJUST_DISTANCE_WARNING = 96;
    /**
     * Keyed by the player's UUID, so starting a new session replaces any earlier one for that
     * player. The concurrent map lets other threads read it, but each update is a plain put of a
     * new snapshot, not an atomic compare.
     */
    private static final Map<UUID, PrefabInteractionSession> SESSIONS = new ConcurrentHashMap<>();

    private PrefabInteractionSessionManager() {
    }

    @Nullable
    public static PrefabInteractionSession get(ServerPlayer player) {
        // Returns the stored snapshot without validating it; callers that need a usable session
        // should go through requireValid instead.
        return SESSIONS.get(player.m_20148_());
    }

    /**
     * Staff entry point: the blueprint comes from the staff's slot, and the staff's own settings
     * are frozen into the session source.
     */
    public static PrefabInteractionSession begin(ServerPlayer player, BlockPos origin) {
        ItemStack staff = findStaff(player);
        // findStaff returns the empty stack when neither hand holds a staff, which is rejected
        // here.
        if (staff.m_41619_()) {
            throw new IllegalStateException("void shaping staff is not held");
        }
        ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
        // The reference comparison works because findStaff returns the hand's own stack, so an
        // equal result means the staff is in the main hand.
        return begin(player, origin, staff == player.m_21205_(), false, blueprint,
            StaffPrefabInteractionSource.freeze(staff));
    }

    public static PrefabInteractionSession beginDirect(
        ServerPlayer player,
        InteractionHand hand,
        BlockPos origin) {
        // Direct entry point: the item in the given hand must itself be a blueprint that allows
        // direct activation and is in the READY state.
        ItemStack blueprint = player.m_21120_(hand);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)
            || !PrefabBlueprintItem.canActivateDirectly(blueprint)
            || PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.READY) {
            throw new IllegalStateException("direct blueprint is not ready");
        }
        // Direct use has no staff settings, so it gets a fixed source with the normal execution
        // profile and a forced-overwrite placement policy.
        return begin(player, origin, hand == InteractionHand.MAIN_HAND, true, blueprint,
            new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "blueprint_item"),
                JobExecutionProfile.normal(), BlockPlacementPolicy.FORCE_OVERWRITE));
    }

    private static PrefabInteractionSession begin(
        ServerPlayer player,
        BlockPos target,
        boolean mainHand,
        boolean directBlueprint,
        ItemStack blueprint,
        PrefabInteractionSource source) {
        // Without an active job runtime there is no blob storage for migration or size lookup, so
        // the session is refused before any work is done.
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            throw new IllegalStateException("prefab Job runtime is unavailable");
        }
        UUID legacyId = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        LOGGER.debug(
            "[PrefabBlueprintSync] Beginning blueprint interaction: player={} (uuid={}), direct={}, blueprint={}",
            player.m_7755_().getString(), player.m_20148_(), directBlueprint,
            BlueprintItemDiagnostics.summarize(blueprint));
        // Legacy saved state is looked up only when the item carries a legacy id; otherwise
        // migration receives null.
        DeployState legacyState = legacyId == null ? null
            : BlueprintSavedData.get(player.m_284548_()).get(legacyId);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        LegacyBlueprintMigrator.MigrationResult migration;
        try {
            // Migration runs on every start, so an old item is converted into a registry record
            // before its lifecycle is checked.
            migration = LegacyBlueprintMigrator.migrate(blueprint, legacyState, registry,
                runtime.blobs(), PrefabTemplateManager.getInstance().snapshot());
        } catch (IOException exception) {
            LOGGER.error(
                "[PrefabBlueprintSync] Blueprint migration failed during interaction: player={} (uuid={}), blueprint={}",
                player.m_7755_().getString(), player.m_20148_(),
                BlueprintItemDiagnostics.summarize(blueprint), exception);
            throw new IllegalStateException("blueprint migration failed", exception);
        }
        BlueprintRecord record = migration.record();
        UUID blueprintId = record == null ? null : record.blueprintId();
        // A missing record and a non-READY record are both refused with the same exception; the
        // log records which case happened and the migration status.
        if (record == null || record.lifecycle() != BlueprintLifecycle.READY) {
            LOGGER.warn(
                "[PrefabBlueprintSync] Blueprint interaction rejected as not READY: player={} (uuid={}), migrationStatus={}, migrationMessage={}, authorityLifecycle={}, blueprint={}",
                player.m_7755_().getString(), player.m_20148_(), migration.status(),
                migration.message(), record == null ? "missing" : record.lifecycle(),
                BlueprintItemDiagnostics.summarize(blueprint));
            throw new IllegalStateException("blueprint is not READY");
        }

        // Placement rotation follows the player's facing, while self rotation comes from the
        // facing stored on the blueprint item; both are kept on the session.
        Rotation placement = PrefabStructureDeployer.getRotationFromPlayer(player);
        Rotation self = StructureRotationHelper.facingToRotation(PrefabBlueprintItem.getFacing(blueprint));
        Vec3i size;
        try {
            size = DeployJobPreparer.resolveSize(record.structure(),
                PrefabTemplateManager.getInstance(), runtime.blobs());
        } catch (IOException exception) {
            LOGGER.error(
                "[PrefabBlueprintSync] Blueprint size resolution failed during interaction: player={} (uuid={}), blueprintId={}, structureType={}, blueprint={}",
                player.m_7755_().getString(), player.m_20148_(), blueprintId,
                record.structure().getClass().getSimpleName(),
                BlueprintItemDiagnostics.summarize(blueprint), exception);
            throw new IllegalStateException("blueprint size could not be resolved", exception);
        }
        // The target is shifted by a preset offset based on rotation and size, so the stored
        // origin is not the clicked position itself.
        BlockPos origin = VoidShapingStaff.applyPresetOffset(target, placement, size, (byte) 1);
        // The origin is passed as both the initial and the current position, so the distance part
        // of the check is zero and only the level checks can fail.
        if (!validOrigin(player, origin, origin)) {
            throw new IllegalArgumentException("invalid placement origin");
        }
        // A fresh random session id is made here, which is what the UUID-checked overloads later
        // compare against to detect stale requests.
        PrefabInteractionSession session = new PrefabInteractionSession(
            UUID.randomUUID(), player.m_20148_(), blueprintId, mainHand, directBlueprint,
            record.revision(), player.m_284548_().m_46472_().m_135782_(), origin, origin,
            size, placement, self, Mirror.NONE, source.placementPolicy(), source,
            initialPhase(), true, player.m_284548_().m_46467_());
        // The session is stored before any packet goes out, so a client reply that arrives
        // straight away already finds it.
        SESSIONS.put(player.m_20148_(), session);
        sync(player, session, "");
        PacketShowPrefabMessage.sendToPlayer(player,
            "message.goeticlegacy.prefab.session.hint.observing", 4, 6000);
        showStatus(player, session);
        // The preview is sent after the sync and status messages, using the blueprint stack
        // captured at the start.
        refreshPreview(player, blueprint, session);
        return session;
    }
    /**
     * Every new session starts in ADJUSTING; confirmation has to be entered explicitly through
     * beginConfirmation.
     */
    static PrefabInteractionPhase initialPhase() { return PrefabInteractionPhase.ADJUSTING; }

    public static void beginFromLook(ServerPlayer player) {
        HitResult hit = player.m_19907_(20D, 1F, false);
        // On a block hit, the origin is the hit block position offset along the hit face. Any
        // other hit falls back to a point built from the player's vectors scaled by 10.
        BlockPos origin = hit.m_6662_() == HitResult.Type.BLOCK
            ? ((BlockHitResult) hit).m_82425_().m_121945_(((BlockHitResult) hit).m_82434_())
            : BlockPos.m_274446_(player.m_20154_().m_82490_(10D).m_82549_(player.m_20299_(1F)));
        // Goes through the staff entry point, so this throws when no staff is held.
        begin(player, origin);
    }

    public static PrefabInteractionSession adjust(
        ServerPlayer player,
        PrefabInteractionAdjustment adjustment) {
        // Validation runs on the stored session before the adjustment, so an already invalid
        // session cannot be moved.
        PrefabInteractionSession current = requireValid(player);
        PrefabInteractionSession updated = current.adjust(adjustment, player.m_284548_().m_46467_());
        // The range check is made against the initial origin, not the previous one, so small steps
        // cannot add up past MAX_ADJUST_DISTANCE. On failure the old session stays stored
        // unchanged.
        if (!validOrigin(player, updated.initialOrigin(), updated.origin())) {
            throw new IllegalArgumentException("adjustment leaves the allowed placement range");
        }
        SESSIONS.put(player.m_20148_(), updated);
        // Both snapshots use the same hand and carrier, so reading the blueprint through the old
        // one gives the same stack.
        ItemStack blueprint = getBlueprint(player, current);
        // Only rotation and mirror changes alter the previewed shape; other adjustments just
        // update the synced origin and status.
        if (adjustment == PrefabInteractionAdjustment.ROTATE_CLOCKWISE
            || adjustment == PrefabInteractionAdjustment.MIRROR_WORLD_X
            || adjustment == PrefabInteractionAdjustment.MIRROR_WORLD_Z) {
            refreshPreview(player, blueprint, updated);
        }
        sync(player, updated, "");
        showStatus(player, updated);
        return updated;
    }

    public static PrefabInteractionSession adjust(
        ServerPlayer player,
        UUID expectedSessionId,
        PrefabInteractionAdjustment adjustment) {
        PrefabInteractionSession current = get(player);
        // The id is compared before any validation, so a request aimed at an old or replaced
        // session throws StaleSessionException and leaves the current one untouched.
        if (current == null || !current.sessionId().equals(expectedSessionId)) {
            throw new StaleSessionException();
        }
        return adjust(player, adjustment);
    }

    public static TransactionalDeployBridge.Result confirm(ServerPlayer player) {
        PrefabInteractionSession valid = requireValid(player);
        // A rejected hold returns a failed result instead of throwing, and the session stays as it
        // is.
        if (!hasHeldConfirmationForMinimum(valid, player.m_284548_().m_46467_())) {
            return new TransactionalDeployBridge.Result(false, null,
                "placement confirmation was held for fewer than 60 ticks");
        }
        ItemStack staff = findStaff(player);
        // A session started from a staff whose blueprint action is not 1 is preview-only; trying
        // to confirm it ends the session instead of deploying.
        if (!valid.directBlueprint()
            && StaffState.getBlueprintAction(staff) != 1) {
            SESSIONS.remove(player.m_20148_());
            sync(player, null, "preview session closed");
            clearOverlay(player);
            player.m_5661_(Component.m_237115_(
                "message.goeticlegacy.prefab.session.preview_ended"), true);
            return new TransactionalDeployBridge.Result(false, null,
                "preview sessions cannot submit deployment");
        }
        PrefabInteractionSession session = valid;
        ItemStack blueprint = getBlueprint(player, session);
        // The source is rebuilt with the session's own placement policy, so a policy chosen during
        // the session replaces the one the source was created with.
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
            session.source().sourceId(), session.source().executionProfile(),
            session.placementPolicy());
        var result = TransactionalDeployBridge.start(player, blueprint, session.origin(),
            session.placementRotation(), session.selfRotation(), session.mirror(), source);
        if (result.started()) {
            // The client gets the SUBMITTED snapshot before the session is removed, so it sees the
            // final phase rather than a bare closure.
            sync(player, session.withPhase(PrefabInteractionPhase.SUBMITTED,
                player.m_284548_().m_46467_()), "");
            SESSIONS.remove(player.m_20148_());
            clearOverlay(player);
            player.m_5661_(Component.m_237115_(
                "message.goeticlegacy.prefab.session.submitted"), true);
        } else {
            // On failure the session drops back to ADJUSTING with a new tick, so another confirm
            // needs a fresh 60-tick hold; the bridge's error text goes to the client with the
            // sync.
            PrefabInteractionSession retry = session.withPhase(
                PrefabInteractionPhase.ADJUSTING, player.m_284548_().m_46467_());
            SESSIONS.put(player.m_20148_(), retry);
            player.m_5810_();
            sync(player, retry, result.error());
        }
        return result;
    }
    static boolean hasHeldConfirmationForMinimum(
        PrefabInteractionSession session,
        long nowTick) {
        // Measured from the session's last-touched tick: with a touch at 1000, a confirm at 1059
        // gives 59 and fails, while one at 1060 passes. Any update that refreshes that tick
        // restarts the count.
        return session.phase() == PrefabInteractionPhase.CONFIRMING
            && nowTick - session.lastTouchedTick() >= 60L;
    }

    public static void beginConfirmation(ServerPlayer player) {
        PrefabInteractionSession current = requireValid(player);
        // Returning early when already confirming keeps repeated calls from replacing the snapshot
        // and restarting the hold.
        if (current.phase() == PrefabInteractionPhase.CONFIRMING) return;
        PrefabInteractionSession confirming = current.withPhase(
            PrefabInteractionPhase.CONFIRMING, player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), confirming);
        sync(player, confirming, "");
    }

    public static void cancelConfirmation(ServerPlayer player) {
        PrefabInteractionSession current = get(player);
        // Does not validate and does nothing unless the stored session is confirming, so it can be
        // called freely when input is released.
        if (current == null || current.phase() != PrefabInteractionPhase.CONFIRMING) return;
        PrefabInteractionSession adjusting = current.withPhase(
            PrefabInteractionPhase.ADJUSTING, player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), adjusting);
        sync(player, adjusting, "");
    }

    public static PrefabInteractionSession setObserving(ServerPlayer player, UUID expectedSessionId, boolean observing) {
        PrefabInteractionSession current = requireValid(player);
        if (!current.sessionId().equals(expectedSessionId)) throw new StaleSessionException();
        // An unchanged flag returns the same snapshot without sending a sync or a hint.
        if (current.observing() == observing) return current;
        PrefabInteractionSession updated = current.withObserving(observing, player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), updated);
        sync(player, updated, "");
        // Picks the hint for the new mode: observing, or placing when the session can deploy
        // (direct, or staff action 1), otherwise preview. It uses the same test confirm applies.
        PacketShowPrefabMessage.sendToPlayer(player, observing
                ? "message.goeticlegacy.prefab.session.hint.observing"
                : (current.directBlueprint() || StaffState.getBlueprintAction(findStaff(player)) == 1
                    ? "message.goeticlegacy.prefab.session.hint.place" : "message.goeticlegacy.prefab.session.hint.preview"),
                4, 6000);
        return updated;
    }

    public static void cancel(ServerPlayer player, String reason) {
        // Removing first and acting only on a hit means a second cancel sends no extra messages.
        PrefabInteractionSession removed = SESSIONS.remove(player.m_20148_());
        if (removed != null) {
            sync(player, null, reason);
            clearOverlay(player);
            player.m_5661_(Component.m_237115_(
                "message.goeticlegacy.prefab.session.cancelled"), true);
        }
    }

    public static void cancel(ServerPlayer player, UUID expectedSessionId, String reason) {
        PrefabInteractionSession current = get(player);
        // A mismatched or absent session is ignored silently, unlike adjust, which throws on a
        // stale id.
        if (current != null && current.sessionId().equals(expectedSessionId)) cancel(player, reason);
    }

    public static void clearAll() {
        // Drops every session without messaging any client.
        SESSIONS.clear();
    }

    public static void refreshOptions(ServerPlayer player, PrefabInteractionSource source) {
        PrefabInteractionSession current = SESSIONS.get(player.m_20148_());
        // Skips validation; only a missing session or one already marked SUBMITTED is ignored.
        if (current == null || current.phase() == PrefabInteractionPhase.SUBMITTED) return;
        PrefabInteractionSession updated = current.withSource(source, player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), updated);
        sync(player, updated, "");
        showStatus(player, updated);
    }

    /**
     * The cheap key check avoids treating a player without a session as invalidated.
     */
    public static void validateOrCancel(ServerPlayer player) {
        if (!SESSIONS.containsKey(player.m_20148_())) return;
        try {
            requireValid(player);
        } catch (RuntimeException exception) {
            // Any runtime failure from validation becomes the cancel reason, falling back to a
            // fixed text when the exception has no message.
            cancel(player, exception.getMessage() == null ? "session invalidated" : exception.getMessage());
        }
    }

    private static PrefabInteractionSession requireValid(ServerPlayer player) {
        PrefabInteractionSession session = SESSIONS.get(player.m_20148_());
        if (session == null) throw new IllegalStateException("no active prefab interaction session");
        // The checks run in a fixed order, and the first failure decides the message that
        // validateOrCancel passes on to the client.
        if (!session.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
            throw new IllegalStateException("dimension changed");
        }
        if (!player.m_6084_()) throw new IllegalStateException("player died");
        if (!validOrigin(player, session.initialOrigin(), session.origin())) {
            throw new IllegalStateException("placement origin is no longer permitted");
        }
        // The carrier is the hand recorded when the session began; moving the item to the other
        // hand counts as a change.
        ItemStack carrier = session.mainHand() ? player.m_21205_() : player.m_21206_();
        if (session.directBlueprint()) {
            if (!(carrier.m_41720_() instanceof PrefabBlueprintItem)) {
                throw new IllegalStateException("blueprint changed");
            }
        } else if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            throw new IllegalStateException("staff changed");
        }
        ItemStack blueprint = session.directBlueprint() ? carrier
            : VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
        // The stored blueprint id cannot be null here, because begin refuses a missing record, so
        // this equality call is safe from a null receiver.
        if (!session.blueprintId().equals(PrefabBlueprintItem.getStableBlueprintId(blueprint))) {
            throw new IllegalStateException("blueprint changed");
        }
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(session.blueprintId());
        // Any revision change in the registry invalidates the session, even if the record is still
        // READY.
        if (record == null || record.revision() != session.blueprintRevision()
            || record.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException("blueprint revision or lifecycle changed");
        }
        return session;
    }

    private static boolean validOrigin(ServerPlayer player, BlockPos initial, BlockPos origin) {
        // Checks distance from the initial origin against the cap, a lower and an upper bound
        // taken from the level, and two more level checks on the origin and player. All five must
        // pass.
        return initial.m_123333_(origin) <= MAX_ADJUST_DISTANCE
            && origin.m_123342_() >= player.m_284548_().m_141937_()
            && origin.m_123342_() < player.m_284548_().m_151558_()
            && player.m_284548_().m_6857_().m_61937_(origin)
            && player.m_284548_().m_7966_(player, origin);
    }

    private static void refreshPreview(ServerPlayer player, ItemStack blueprint, PrefabInteractionSession session) {
        // The structure is resolved again from the level on every refresh, and the empty stack
        // fills the second item argument.
        PacketPrefabToolAction.sendPreviewDataAtOrigin(player, player.m_284548_(), blueprint,
            ItemStack.f_41583_, AuthoritativeStructureResolver.resolve(player.m_284548_(), blueprint),
                session.origin(), session.placementRotation(), session.selfRotation(), session.mirror());
    }

    private static void sync(ServerPlayer player, @Nullable PrefabInteractionSession session, String error) {
        // A null session tells the client that the session has closed, and the error text says
        // why.
        PacketPrefabInteractionSync.send(player, session, error);
    }

    public static BoundingBox observationBounds(
        PrefabInteractionSession session,
        int minimumHorizontalRadius,
        int minimumVerticalRadius,
        int minBuildHeight,
        int maxBuildHeight) {
        // Uses the initial origin, so the bounds stay anchored where the session began however far
        // the origin is later moved.
        StructureTransform transform = StructureTransform.centered(session.initialOrigin(),
            session.placementRotation(), session.selfRotation(), session.mirror(), session.sourceSize());
        BoundingBox structure = StructureBounds.transformed(transform);
        // Example: a box from x 0 to 9, y 64 to 73 and z 0 to 19 gives centers 4, 68 and 9. The
        // horizontal half-extent is max(10, 20) / 2 = 10, padded to 158, and the vertical one is 5
        // padded to 149.
        int centerX = Math.floorDiv(structure.m_162395_() + structure.m_162399_(), 2);
        int centerY = Math.floorDiv(structure.m_162396_() + structure.m_162400_(), 2);
        int centerZ = Math.floorDiv(structure.m_162398_() + structure.m_162401_(), 2);
        int structureHorizontal = Math.max(
            structure.m_162399_() - structure.m_162395_() + 1,
            structure.m_162401_() - structure.m_162398_() + 1) / 2;
        // Half-extents padded by a fixed margin plus the maximum adjustment distance
        int horizontal = Math.max(minimumHorizontalRadius,
            structureHorizontal + 20 + 128);
        int vertical = Math.max(minimumVerticalRadius,
            (structure.m_162400_() - structure.m_162396_() + 1) / 2 + 16 + 128);
        // With build limits -64 and 320 in that example, minY becomes max(-63, -81) = -63 and maxY
        // becomes min(318, 217) = 217.
        int minY = Math.max(minBuildHeight + 1, centerY - vertical);
        int maxY = Math.min(maxBuildHeight - 2, centerY + vertical);
        return new BoundingBox(centerX - horizontal, minY, centerZ - horizontal,
            centerX + horizontal, maxY, centerZ + horizontal);
    }

    private static void showStatus(ServerPlayer player, PrefabInteractionSession session) {
        // Example: a distance of 100 is over the warning threshold, so the warning shows 28
        // remaining and the normal status is skipped.
        int distance = session.initialOrigin().m_123333_(session.origin());
        if (distance >= ADJUST_DISTANCE_WARNING) {
            // Math.max keeps the remaining distance from going negative.
            PacketShowPrefabMessage.sendToPlayer(player,
                "message.goeticlegacy.prefab.session.adjust_limit_warning",
                5, 80, Math.max(0, MAX_ADJUST_DISTANCE - distance));
            return;
        }
        PacketShowPrefabMessage.sendToPlayer(player, "message.goeticlegacy.prefab.session.status",
            5, 6000, session.origin().m_123344_(),
            session.placementRotation().name(), session.mirror().name(),
            session.placementPolicy().name());
    }

    private static void clearOverlay(ServerPlayer player) {
        // Clears both message channels used by this class, 4 for hints and 5 for status, by
        // sending empty text with a duration of 1.
        PacketShowPrefabMessage.sendToPlayer(player, Component.m_237119_(), 4, 1);
        PacketShowPrefabMessage.sendToPlayer(player, Component.m_237119_(), 5, 1);
    }

    private static ItemStack findStaff(ServerPlayer player) {
        // The main hand wins when both hands hold a staff, which matches how begin chooses
        // mainHand.
        if (player.m_21205_().m_41720_() instanceof VoidShapingStaff) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof VoidShapingStaff) return player.m_21206_();
        return ItemStack.f_41583_;
    }

    private static ItemStack getBlueprint(ServerPlayer player, PrefabInteractionSession session) {
        // Uses the same carrier rule as requireValid but checks nothing, so callers should
        // validate first.
        ItemStack carrier = session.mainHand() ? player.m_21205_() : player.m_21206_();
        return session.directBlueprint() ? carrier
            : VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
    }

    /**
     * Extends IllegalStateException, so code catching that type also catches stale-session
     * rejections.
     */
    public static final class StaleSessionException extends IllegalStateException {
        public StaleSessionException() {
            super("stale prefab interaction session");
        }
    }
}
