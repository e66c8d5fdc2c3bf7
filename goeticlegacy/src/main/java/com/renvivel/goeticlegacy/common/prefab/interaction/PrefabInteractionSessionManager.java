/*
 * Keeps at most one prefab placement session per player on the server, in two shared concurrent
 * maps keyed by the player's UUID: one holds the session itself, and the other holds a
 * construction target only for sessions started from a placed shaping staff. A session begins from
 * a held staff, a directly held blueprint or a placed staff. Callers then adjust it, switch
 * observing, enter a confirming phase, and confirm or cancel. Most of these steps first re-run
 * requireValid, then store the updated session copy back under the player. State changes reach the
 * client through sync, with preview, status and hint packets built from the same session data.
 * Confirming hands the placement to TransactionalDeployBridge, while a construction session
 * instead writes its chosen placement back to the staff block entity and opens the construction
 * menu.
 */
package com.renvivel.goeticlegacy.common.prefab.interaction;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.job.DeployJobPreparer;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalDeployBridge;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionManufacturingService;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportPendingException;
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

/** Server-owned active session registry. */
public final class PrefabInteractionSessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            PrefabInteractionSessionManager.class);
    /**
     * Limit, in the distance measured by m_123333_, on how far the adjusted origin may move from
     * the initial origin. It also pads the observation bounds and feeds the remaining-distance
     * warning.
     */
    private static final int MAX_ADJUST_DISTANCE = 128;
    /**
     * Once the origin has moved at least this far from the initial origin, showStatus sends the
     * limit warning instead of the normal status line.
     */
    private static final int ADJUST_DISTANCE_WARNING = 96;
    /**
     * The active session for each player UUID; every update replaces the whole entry rather than
     * editing it.
     */
    private static final Map<UUID, PrefabInteractionSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Present only for sessions started by beginConstruction. When an entry exists, requireValid
     * checks the placed staff instead of a held blueprint, and refreshPreview sends the manifest
     * preview.
     */
    private static final Map<UUID, ConstructionTarget> CONSTRUCTION = new ConcurrentHashMap<>();

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private PrefabInteractionSessionManager() {}

    /**
     * The anchor is the placed staff's block position, designId must keep matching the staff
     * design's ConstructionDesignId tag, and the manifest drives the preview.
     */
    private record ConstructionTarget(BlockPos anchor, String designId,
            StructureRef.Manifest manifest) {}

    /**
     * Extends IllegalStateException, so callers that already catch that type also catch a session
     * id mismatch.
     */
    public static final class StaleSessionException extends IllegalStateException {
        public StaleSessionException() {
            super("stale prefab interaction session");
        }
    }

    public static @Nullable PrefabInteractionSession get(ServerPlayer player) {
        return SESSIONS.get(player.m_20148_());
    }

    public static boolean isConstruction(ServerPlayer player) {
        return CONSTRUCTION.containsKey(player.m_20148_());
    }

    /**
     * Performs every check and the manifest load before cancel, so a failure here leaves any
     * earlier session untouched. The staff must be owned by the player, pass the 64 distance check
     * and the m_7966_ check, and have no manufacturing job pending at its position.
     */
    public static void beginConstruction(ServerPlayer player, PlacedShapingStaffBlockEntity staff)
            throws IOException {
        if (!player.m_20148_().equals(staff.owner) || staff.m_58899_().m_123331_(player.m_20183_()) > 64
                || !player.m_9236_().m_7966_(player, staff.m_58899_()))
            throw new IllegalStateException("Staff unavailable");
        if (ConstructionManufacturingService.pending(player,
                staff.m_58899_()) != null) {
            throw new IllegalStateException("Construction already in progress");
        }
        // The projected design is written back and marked changed before the manufactured check
        // below, so the projection stays on the staff even when that check throws.
        staff.design = ConstructionCarrierService.projectPhysical(player, staff.design);
        staff.changed();
        if (staff.design.m_41720_() instanceof PrefabBlueprintItem) {
            throw new IllegalStateException("This building is already manufactured; use its echo in the shaping staff");
        }
        var design = ConstructionManufacturingService.design(staff.design);
        var manifest = new StructureBundleImporter(
                PrefabJobRuntime.active().blobs()).load(design.constructionManifest());
        // Drops any previous session and construction target; the player sees the cancelled
        // message only if a session actually existed.
        cancel(player, "");
        // Captures the player's current staff selection once, so later changes to the selection do
        // not alter this session's execution profile or placement policy.
        StaffPrefabInteractionSource selected = StaffPrefabInteractionSource.freeze(player);
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "construction"),
                selected.executionProfile(), selected.placementPolicy());
        // requireValid returns before any blueprint check while a construction target exists, so
        // the random blueprint id and revision 0 given here are never compared against the
        // registry. Both origins start at the staff's stored target, with the staff's rotation and
        // mirror and the manifest's size.
        PrefabInteractionSession session = new PrefabInteractionSession(UUID.randomUUID(),
                player.m_20148_(), UUID.randomUUID(), true, false, 0,
                player.m_9236_().m_46472_().m_135782_(), staff.target, staff.target,
                manifest.size(), staff.rotation, Rotation.NONE, staff.mirror,
                source.placementPolicy(), source,
                initialPhase(), true, player.m_9236_().m_46467_());
        // Must be stored before refreshPreview, which looks up this entry to choose the manifest
        // preview; that branch ignores the empty stack passed below.
        CONSTRUCTION.put(player.m_20148_(), new ConstructionTarget(staff.m_58899_(),
                design.id(), design.constructionManifest()));
        SESSIONS.put(player.m_20148_(), session);
        sync(player, session, "");
        refreshPreview(player, ItemStack.f_41583_, session);
        PacketShowPrefabMessage.sendToPlayer(player,
                "gui.goeticlegacy.construction.preview_hint", 4, 6000);
    }

    /**
     * Finishes a construction session without the cancelled message: the validated origin,
     * rotation and mirror are copied onto the staff, both map entries are removed, and the
     * construction menu opens at the anchor.
     */
    public static void confirmConstructionTarget(ServerPlayer player) {
        PrefabInteractionSession session = requireValid(player);
        ConstructionTarget target = CONSTRUCTION.get(player.m_20148_());
        if (target == null) throw new IllegalStateException("No construction target session");
        // requireValid has just confirmed that a PlacedShapingStaffBlockEntity sits at this
        // anchor, which is what makes the cast hold.
        var staff = (PlacedShapingStaffBlockEntity) player.m_9236_()
                .m_7702_(target.anchor());
        staff.target = session.origin();
        staff.rotation = session.placementRotation();
        staff.mirror = session.mirror();
        staff.targetSelected = true;
        staff.changed();
        SESSIONS.remove(player.m_20148_());
        CONSTRUCTION.remove(player.m_20148_());
        sync(player, null, "");
        clearOverlay(player);
        ConstructionMenu.open(player, target.anchor());
    }

    /**
     * Starts a session from a held void shaping staff. Its slotted blueprint is projected first,
     * and an IOException from that step becomes an IllegalStateException.
     */
    public static PrefabInteractionSession begin(ServerPlayer player, BlockPos origin) {
        ItemStack staff = findStaff(player);
        if (staff.m_41619_()) throw new IllegalStateException("void shaping staff is not held");
        ItemStack blueprint;
        try {
            blueprint = ConstructionCarrierService
                    .projectStaff(player, staff);
        } catch (IOException failure) {
            throw new IllegalStateException(failure.getMessage(), failure);
        }
        // findStaff returns the main-hand stack itself when that hand holds a staff, so this
        // reference comparison records which hand later validation must read.
        return begin(player, origin, staff == player.m_21205_(), false,
                blueprint, StaffPrefabInteractionSource.freeze(player));
    }

    /**
     * Starts a session from a blueprint held in the given hand. It needs a PrefabBlueprintItem
     * that allows direct activation and reports READY state, and it uses the normal execution
     * profile together with the player's selected placement policy.
     */
    public static PrefabInteractionSession beginDirect(ServerPlayer player, InteractionHand hand,
            BlockPos origin) {
        ItemStack blueprint = player.m_21120_(hand);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)
                || !PrefabBlueprintItem.canActivateDirectly(blueprint)
                || PrefabBlueprintItem.getState(blueprint) != PrefabBlueprintItem.BlueprintState.READY) {
            throw new IllegalStateException("direct blueprint is not ready");
        }
        return begin(player, origin, hand == InteractionHand.MAIN_HAND, true, blueprint,
                new FixedPrefabInteractionSource(
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "blueprint_item"),
                        JobExecutionProfile.normal(),
                        StaffPrefabInteractionSource.selectedPlacementPolicy(player)));
    }

    /**
     * Shared path for staff and direct sessions. It migrates the item to a registry record,
     * requires that record to be READY, resolves the structure size, and offsets the clicked
     * target to the front-middle preset origin. Any earlier session stays stored until the put
     * below replaces it.
     */
    private static PrefabInteractionSession begin(ServerPlayer player, BlockPos target,
            boolean mainHand, boolean directBlueprint, ItemStack blueprint,
            PrefabInteractionSource source) {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Any construction target is dropped before the checks below, so a failed item session
        // still ends construction mode. The session entry itself is left untouched.
        CONSTRUCTION.remove(player.m_20148_());
        if (runtime == null) throw new IllegalStateException("prefab Job runtime is unavailable");
        UUID legacyId = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        LOGGER.debug("[PrefabBlueprintSync] Beginning blueprint interaction: player={} (uuid={}), direct={}, blueprint={}",
                player.m_7755_().getString(), player.m_20148_(), directBlueprint,
                BlueprintItemDiagnostics.summarize(blueprint));
        // Only items that carry a legacy blueprint id are looked up in the older saved data;
        // otherwise migration receives null.
        DeployState legacy = legacyId == null ? null
                : BlueprintSavedData.get(player.m_284548_()).get(legacyId);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(
                player.m_284548_());
        LegacyBlueprintMigrator.MigrationResult migration;
        try {
            migration = LegacyBlueprintMigrator.migrate(blueprint, legacy, registry,
                    runtime.blobs(), PrefabTemplateManager.getInstance().snapshot());
        } catch (TemplateImportPendingException pending) {
            // A pending template import is rethrown without a cause and without logging, while
            // other IOExceptions are logged and wrapped below.
            throw new IllegalStateException(pending.getMessage());
        } catch (IOException exception) {
            LOGGER.error("[PrefabBlueprintSync] Blueprint migration failed during interaction: player={} (uuid={}), blueprint={}",
                    player.m_7755_().getString(), player.m_20148_(),
                    BlueprintItemDiagnostics.summarize(blueprint), exception);
            throw new IllegalStateException("blueprint migration failed", exception);
        }
        BlueprintRecord record = migration.record();
        UUID blueprintId = record == null ? null : record.blueprintId();
        // A missing record and a record in any lifecycle other than READY are both rejected; the
        // log distinguishes them as "missing" versus the actual lifecycle.
        if (record == null || record.lifecycle() != BlueprintLifecycle.READY) {
            LOGGER.warn("[PrefabBlueprintSync] Blueprint interaction rejected as not READY: player={} (uuid={}), migrationStatus={}, migrationMessage={}, authorityLifecycle={}, blueprint={}",
                    player.m_7755_().getString(), player.m_20148_(), migration.status(), migration.message(),
                    record == null ? "missing" : record.lifecycle(),
                    BlueprintItemDiagnostics.summarize(blueprint));
            throw new IllegalStateException("blueprint is not READY");
        }
        // Placement rotation comes from the player's facing, while self rotation comes from the
        // facing stored on the blueprint item. The session keeps both separately.
        Rotation placement = PrefabStructureDeployer.getRotationFromPlayer(player);
        Rotation self = StructureRotationHelper.facingToRotation(
                PrefabBlueprintItem.getFacing(blueprint));
        Vec3i size;
        try {
            size = DeployJobPreparer.resolveSize(record.structure(),
                    PrefabTemplateManager.getInstance(), runtime.blobs());
        } catch (IOException exception) {
            LOGGER.error("[PrefabBlueprintSync] Blueprint size resolution failed during interaction: player={} (uuid={}), blueprintId={}, structureType={}, blueprint={}",
                    player.m_7755_().getString(), player.m_20148_(), blueprintId,
                    record.structure().getClass().getSimpleName(),
                    BlueprintItemDiagnostics.summarize(blueprint), exception);
            throw new IllegalStateException("blueprint size could not be resolved", exception);
        }
        BlockPos origin = VoidShapingStaff.applyPresetOffset(target, placement, size,
                StaffState.PRESET_FRONT_MIDDLE);
        // With initial and current origin equal, the distance term is zero, so only the height,
        // m_6857_ and m_7966_ checks can reject the preset origin.
        if (!validOrigin(player, origin, origin))
            throw new IllegalArgumentException("invalid placement origin");
        // Stores the record's revision so that requireValid can reject the session once the
        // registry entry is revised. The session starts with Mirror.NONE in the initial phase.
        PrefabInteractionSession session = new PrefabInteractionSession(UUID.randomUUID(),
                player.m_20148_(), blueprintId, mainHand, directBlueprint,
                record.revision(), player.m_284548_().m_46472_().m_135782_(),
                origin, origin, size, placement, self, Mirror.NONE,
                source.placementPolicy(), source, initialPhase(), true,
                player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), session);
        sync(player, session, "");
        PacketShowPrefabMessage.sendToPlayer(player,
                "message.goeticlegacy.prefab.session.hint.observing", 4, 6000,
                Component.m_237117_("key.goeticlegacy.tool_menu"));
        showStatus(player, session);
        refreshPreview(player, blueprint, session);
        return session;
    }

    /**
     * Package-private so that every begin path and tests share the single starting phase,
     * ADJUSTING.
     */
    static PrefabInteractionPhase initialPhase() {
        return PrefabInteractionPhase.ADJUSTING;
    }

    /**
     * Uses the trace result when it is a block hit, combining the hit position with the struck
     * face. Otherwise it uses a point computed from the look vector, scaled by 10, and the eye
     * position.
     */
    public static void beginFromLook(ServerPlayer player) {
        HitResult hit = player.m_19907_(20, 1, false);
        BlockPos origin = hit.m_6662_() == HitResult.Type.BLOCK
                && hit instanceof BlockHitResult block
                ? block.m_82425_().m_121945_(block.m_82434_())
                : BlockPos.m_274446_(player.m_20154_().m_82490_(10)
                        .m_82549_(player.m_20299_(1)));
        begin(player, origin);
    }

    /**
     * Validates the current session, applies the adjustment at the current tick, and rejects the
     * result if the new origin breaks validOrigin relative to the unchanged initial origin. In
     * that case nothing is stored.
     */
    public static PrefabInteractionSession adjust(ServerPlayer player,
            PrefabInteractionAdjustment adjustment) {
        PrefabInteractionSession previous = requireValid(player);
        PrefabInteractionSession updated = previous.adjust(adjustment,
                player.m_284548_().m_46467_());
        if (!validOrigin(player, updated.initialOrigin(), updated.origin()))
            throw new IllegalArgumentException(
                    "adjustment leaves the allowed placement range");
        SESSIONS.put(player.m_20148_(), updated);
        ItemStack blueprint = getBlueprint(player, previous);
        // Only rotation and mirror adjustments resend the preview; other adjustments only sync and
        // refresh the status line.
        if (adjustment == PrefabInteractionAdjustment.ROTATE_CLOCKWISE
                || adjustment == PrefabInteractionAdjustment.MIRROR_WORLD_X
                || adjustment == PrefabInteractionAdjustment.MIRROR_WORLD_Z)
            refreshPreview(player, blueprint, updated);
        sync(player, updated, "");
        showStatus(player, updated);
        return updated;
    }

    /**
     * Variant for packets carrying a session id. A missing session or a different id throws
     * StaleSessionException before any validation or change.
     */
    public static PrefabInteractionSession adjust(ServerPlayer player, UUID expectedSessionId,
            PrefabInteractionAdjustment adjustment) {
        PrefabInteractionSession active = get(player);
        if (active == null || !active.sessionId().equals(expectedSessionId))
            throw new StaleSessionException();
        return adjust(player, adjustment);
    }

    /**
     * Requires the session to have stayed in CONFIRMING for at least 60 ticks. A non-direct
     * session whose staff action is anything other than 1 is closed as preview-only instead of
     * deploying. A failed start returns the session to ADJUSTING with the error synced.
     */
    public static TransactionalDeployBridge.Result confirm(ServerPlayer player) {
        PrefabInteractionSession validated = requireValid(player);
        if (!hasHeldConfirmationForMinimum(validated, player.m_284548_().m_46467_())) {
            return new TransactionalDeployBridge.Result(false, null,
                    "placement confirmation was held for fewer than 60 ticks");
        }
        ItemStack staff = findStaff(player);
        if (!validated.directBlueprint()
                && StaffState.getBlueprintAction(staff)
                != 1) {
            SESSIONS.remove(player.m_20148_());
            sync(player, null, "preview session closed");
            clearOverlay(player);
            player.m_5661_(
                    Component.m_237115_("message.goeticlegacy.prefab.session.preview_ended"),
                    true);
            return new TransactionalDeployBridge.Result(false, null,
                    "preview sessions cannot submit deployment");
        }
        PrefabInteractionSession session = validated;
        ItemStack blueprint = getBlueprint(player, session);
        // Freezes the source id, execution profile and the session's placement policy into a fixed
        // source, so the deploy job is not tied to the live source object.
        FixedPrefabInteractionSource frozen = new FixedPrefabInteractionSource(
                session.source().sourceId(), session.source().executionProfile(),
                session.placementPolicy());
        TransactionalDeployBridge.Result result = TransactionalDeployBridge.start(player, blueprint,
                session.origin(), session.placementRotation(), session.selfRotation(),
                session.mirror(), frozen);
        if (result.started()) {
            // The SUBMITTED copy is only sent to the client; it is never stored, because the entry
            // is removed on the next line.
            sync(player, session.withPhase(PrefabInteractionPhase.SUBMITTED,
                    player.m_284548_().m_46467_()), "");
            SESSIONS.remove(player.m_20148_());
            clearOverlay(player);
            player.m_5661_(
                    Component.m_237115_("message.goeticlegacy.prefab.session.submitted"),
                    true);
        } else {
            // On failure the session stays open in ADJUSTING, so the player must hold confirmation
            // again for another full 60 ticks.
            PrefabInteractionSession adjusting = session.withPhase(
                    PrefabInteractionPhase.ADJUSTING, player.m_284548_().m_46467_());
            SESSIONS.put(player.m_20148_(), adjusting);
            player.m_5810_();
            sync(player, adjusting, result.error());
        }
        return result;
    }

    /**
     * True only in CONFIRMING once 60 ticks have passed since the last touch. For example, with
     * lastTouchedTick 1000, tick 1059 gives 59 and false, while tick 1060 gives 60 and true.
     */
    static boolean hasHeldConfirmationForMinimum(PrefabInteractionSession session,
            long nowTick) {
        return session.phase() == PrefabInteractionPhase.CONFIRMING
                && nowTick - session.lastTouchedTick()
                >= 60L;
    }

    public static void beginConfirmation(ServerPlayer player) {
        PrefabInteractionSession session = requireValid(player);
        // Returning early keeps the existing confirming session and its touched tick, so repeated
        // calls while the confirmation is held do not restart the 60-tick count.
        if (session.phase() == PrefabInteractionPhase.CONFIRMING) return;
        PrefabInteractionSession confirming = session.withPhase(
                PrefabInteractionPhase.CONFIRMING, player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), confirming);
        sync(player, confirming, "");
    }

    /**
     * Reads the map directly instead of calling requireValid, so releasing confirmation works even
     * for a session that would fail validation. It does nothing outside CONFIRMING.
     */
    public static void cancelConfirmation(ServerPlayer player) {
        PrefabInteractionSession active = SESSIONS.get(player.m_20148_());
        if (active == null
                || active.phase() != PrefabInteractionPhase.CONFIRMING) return;
        PrefabInteractionSession adjusting = active.withPhase(
                PrefabInteractionPhase.ADJUSTING, player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), adjusting);
        sync(player, adjusting, "");
    }

    /**
     * Throws StaleSessionException on an id mismatch, returns the same session when the flag is
     * unchanged, and otherwise stores and syncs the new flag. It then sends the observing hint,
     * the place hint or the preview hint.
     */
    public static PrefabInteractionSession setObserving(ServerPlayer player,
            UUID expectedSessionId, boolean observing) {
        PrefabInteractionSession active = requireValid(player);
        if (!active.sessionId().equals(expectedSessionId))
            throw new StaleSessionException();
        if (active.observing() == observing) return active;
        PrefabInteractionSession updated = active.withObserving(observing,
                player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), updated);
        sync(player, updated, "");
        PacketShowPrefabMessage.sendToPlayer(player, observing
                ? "message.goeticlegacy.prefab.session.hint.observing"
                : active.directBlueprint() || StaffState.getBlueprintAction(
                        findStaff(player)) == 1
                ? "message.goeticlegacy.prefab.session.hint.place"
                : "message.goeticlegacy.prefab.session.hint.preview",
                4, 6000, Component.m_237117_("key.goeticlegacy.tool_menu"));
        return updated;
    }

    /**
     * Always clears the construction target, but syncs, clears the overlay and messages the player
     * only when a session was actually removed. Calling it with no session is therefore silent.
     */
    public static void cancel(ServerPlayer player, String reason) {
        CONSTRUCTION.remove(player.m_20148_());
        PrefabInteractionSession removed = SESSIONS.remove(player.m_20148_());
        if (removed != null) {
            sync(player, null, reason);
            clearOverlay(player);
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.session.cancelled"), true);
        }
    }

    /**
     * A missing session or a different id returns silently. The construction target is read before
     * cancel removes it, so the construction menu can be reopened when the player is alive, in the
     * same dimension and still permitted at the owned staff.
     */
    public static void cancel(ServerPlayer player, UUID expectedSessionId, String reason) {
        PrefabInteractionSession active = get(player);
        if (active == null || !active.sessionId().equals(expectedSessionId))
            return;
        ConstructionTarget construction = CONSTRUCTION.get(player.m_20148_());
        cancel(player, reason);
        if (construction != null && player.m_6084_()
                && active.dimension().equals(player.m_9236_().m_46472_().m_135782_())
                && player.m_9236_().m_46805_(construction.anchor())
                && player.m_9236_().m_7702_(construction.anchor()) instanceof PlacedShapingStaffBlockEntity staff
                && player.m_20148_().equals(staff.owner)
                && !(construction.anchor().m_123331_(player.m_20183_()) > 64)
                && player.m_9236_().m_7966_(player, construction.anchor()))
            ConstructionMenu.open(player, construction.anchor());
    }

    /**
     * Drops every session and construction target without syncing any player.
     */
    public static void clearAll() {
        SESSIONS.clear();
        CONSTRUCTION.clear();
    }

    /**
     * Swaps in a new source for an open session without calling requireValid; a missing or
     * SUBMITTED session is ignored.
     */
    public static void refreshOptions(ServerPlayer player,
            PrefabInteractionSource source) {
        PrefabInteractionSession active = SESSIONS.get(player.m_20148_());
        if (active == null
                || active.phase() == PrefabInteractionPhase.SUBMITTED)
            return;
        PrefabInteractionSession updated = active.withSource(source,
                player.m_284548_().m_46467_());
        SESSIONS.put(player.m_20148_(), updated);
        sync(player, updated, "");
        showStatus(player, updated);
    }

    /**
     * Any RuntimeException from validation cancels the session, using the exception message as the
     * reason, or "session invalidated" when the message is null.
     */
    public static void validateOrCancel(ServerPlayer player) {
        if (!SESSIONS.containsKey(player.m_20148_())) return;
        try {
            requireValid(player);
        }
        catch (RuntimeException exception) {
            cancel(player, exception.getMessage() == null
                    ? "session invalidated" : exception.getMessage());
        }
    }

    /**
     * Checks run in order: session exists, same dimension, player alive, origin still allowed.
     * After that comes either the construction staff check or the held-item, blueprint id and
     * registry checks. The first failure throws IllegalStateException with its reason.
     */
    private static PrefabInteractionSession requireValid(ServerPlayer player) {
        PrefabInteractionSession session = SESSIONS.get(player.m_20148_());
        if (session == null) throw new IllegalStateException("no active prefab interaction session");
        if (!session.dimension().equals(player.m_284548_().m_46472_().m_135782_()))
            throw new IllegalStateException("dimension changed");
        if (!player.m_6084_()) throw new IllegalStateException("player died");
        if (!validOrigin(player, session.initialOrigin(), session.origin()))
            throw new IllegalStateException("placement origin is no longer permitted");
        ConstructionTarget construction = CONSTRUCTION.get(player.m_20148_());
        // Construction sessions are checked against the placed staff. It must be present at the
        // anchor, owned by the player, pass the 64 check from the player and the 128 * 128 check
        // from the origin, and keep the same design id. The method then returns before any
        // held-item check.
        if (construction != null) {
            if (!player.m_9236_().m_46805_(construction.anchor())
                    || !(player.m_9236_().m_7702_(construction.anchor())
                            instanceof PlacedShapingStaffBlockEntity staff)
                    || !player.m_20148_().equals(staff.owner)
                    || construction.anchor().m_123331_(player.m_20183_()) > 64
                    || construction.anchor().m_123331_(session.origin()) > 128 * 128
                    || !construction.designId().equals(staff.design.m_41784_()
                    .m_128461_("ConstructionDesignId")))
                throw new IllegalStateException("Construction source changed");
            return session;
        }
        // Re-reads the hand recorded at begin, so moving the staff or blueprint to the other hand
        // ends the session.
        ItemStack carrier = session.mainHand() ? player.m_21205_() : player.m_21206_();
        if (session.directBlueprint()) {
            if (!(carrier.m_41720_() instanceof PrefabBlueprintItem))
                throw new IllegalStateException("blueprint changed");
        }
        else if (!(carrier.m_41720_() instanceof VoidShapingStaff))
            throw new IllegalStateException("staff changed");
        ItemStack blueprint = session.directBlueprint() ? carrier
                : VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
        if (!session.blueprintId()
                .equals(PrefabBlueprintItem.getStableBlueprintId(blueprint)))
            throw new IllegalStateException("blueprint changed");
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_())
                .get(session.blueprintId());
        // A missing record, a newer or older revision, or a lifecycle other than READY all reject
        // the session.
        if (record == null || record.revision() != session.blueprintRevision()
                || record.lifecycle() != BlueprintLifecycle.READY)
            throw new IllegalStateException("blueprint revision or lifecycle changed");
        return session;
    }

    /**
     * The origin must stay within MAX_ADJUST_DISTANCE of the initial origin, have a Y at or above
     * m_141937_ and below m_151558_, and pass the level's m_6857_ containment check and m_7966_
     * check for the player.
     */
    private static boolean validOrigin(ServerPlayer player, BlockPos initial, BlockPos origin) {
        return initial.m_123333_(origin) <= MAX_ADJUST_DISTANCE
                && origin.m_123342_() >= player.m_284548_().m_141937_()
                && origin.m_123342_() < player.m_284548_().m_151558_()
                && player.m_284548_().m_6857_().m_61937_(origin)
                && player.m_284548_().m_7966_(player, origin);
    }

    private static void refreshPreview(ServerPlayer player, ItemStack blueprint,
            PrefabInteractionSession session) {
        // A construction session previews its stored manifest. All other sessions resolve the
        // structure from the blueprint and send preview data at the origin, with an empty second
        // stack.
        ConstructionTarget construction = CONSTRUCTION.get(player.m_20148_());
        if (construction != null) {
            PacketPrefabToolAction.sendManifestPreview(player,
                    player.m_284548_(), construction.manifest(), session.origin(),
                    session.placementRotation(), session.selfRotation(),
                    session.mirror());
            return;
        }
        PacketPrefabToolAction.sendPreviewDataAtOrigin(player, player.m_284548_(),
                blueprint, ItemStack.f_41583_,
                AuthoritativeStructureResolver.resolve(player.m_284548_(), blueprint),
                session.origin(), session.placementRotation(),
                session.selfRotation(), session.mirror());
    }

    /**
     * The one path that sends session state to the client; a null session tells the client the
     * session is closed, with the error text passed along.
     */
    private static void sync(ServerPlayer player, @Nullable PrefabInteractionSession session,
            String error) {
        PacketPrefabInteractionSync.send(player, session, error);
    }

    /**
     * Returns a box around the placed structure, large enough to follow the origin anywhere within
     * MAX_ADJUST_DISTANCE. With low and high extents X 0..9, Y 64..73 and Z 0..19, the centre is
     * (4, 68, 9). The horizontal radius is max(min, 10 + 20 + 128) = 158, and the vertical radius
     * is max(min, 5 + 16 + 128) = 149.
     */
    public static BoundingBox observationBounds(PrefabInteractionSession session,
            int minimumHorizontalRadius, int minimumVerticalRadius, int minBuildHeight,
            int maxBuildHeight) {
        var transform = StructureTransform
                .centered(session.initialOrigin(), session.placementRotation(),
                        session.selfRotation(), session.mirror(), session.sourceSize());
        var structure = StructureBounds
                .transformed(transform);
        // floorDiv rounds toward negative infinity, so a sum of -3 gives -2 rather than -1 and the
        // centre stays consistent for negative coordinates.
        int centerX = Math.floorDiv(structure.m_162395_()
                + structure.m_162399_(), 2);
        int centerY = Math.floorDiv(structure.m_162396_()
                + structure.m_162400_(), 2);
        int centerZ = Math.floorDiv(structure.m_162398_()
                + structure.m_162401_(), 2);
        // Uses the larger of the two horizontal spans, halved with integer division; spans of 10
        // and 20 give 10.
        int measuredHorizontalRadius = Math.max(
                structure.m_162399_() - structure.m_162395_() + 1,
                structure.m_162401_() - structure.m_162398_() + 1) / 2;
        int horizontalRadius = Math.max(minimumHorizontalRadius,
                measuredHorizontalRadius + 20 + MAX_ADJUST_DISTANCE);
        int verticalRadius = Math.max(minimumVerticalRadius,
                (structure.m_162400_() - structure.m_162396_() + 1) / 2
                        + 16 + MAX_ADJUST_DISTANCE);
        // Y is clamped inside the build range: for the example centre 68 with radius 149, min
        // build -64 gives -63 and max build 320 gives 217.
        int minimumY = Math.max(minBuildHeight + 1, centerY - verticalRadius);
        int maximumY = Math.min(maxBuildHeight - 2, centerY + verticalRadius);
        return new BoundingBox(centerX - horizontalRadius, minimumY,
                centerZ - horizontalRadius, centerX + horizontalRadius, maximumY,
                centerZ + horizontalRadius);
    }

    /**
     * At a distance of 96 or more it shows only the warning, with the remaining distance floored
     * at 0; for example, distance 100 shows 28. Otherwise it shows the origin, rotation, mirror
     * and policy names.
     */
    private static void showStatus(ServerPlayer player, PrefabInteractionSession session) {
        int distance = session.initialOrigin().m_123333_(session.origin());
        if (distance >= ADJUST_DISTANCE_WARNING) {
            PacketShowPrefabMessage.sendToPlayer(player,
                    "message.goeticlegacy.prefab.session.adjust_limit_warning",
                    5, 80, Math.max(0, MAX_ADJUST_DISTANCE - distance));
            return;
        }

        PacketShowPrefabMessage.sendToPlayer(player,
                "message.goeticlegacy.prefab.session.status", 5, 6000,
                session.origin().m_123344_(), session.placementRotation().name(),
                session.mirror().name(), session.placementPolicy().name());
    }
    /**
     * Sends empty text under the same first numeric arguments, 4 and 5, that the hint and status
     * messages use, with 1 in place of their longer values.
     */
    private static void clearOverlay(ServerPlayer player) {
        PacketShowPrefabMessage.sendToPlayer(player, Component.m_237119_(), 4, 1);
        PacketShowPrefabMessage.sendToPlayer(player, Component.m_237119_(), 5, 1);
    }

    /**
     * Main hand takes priority over the off hand. With no staff in either hand, the result is the
     * empty stack, which begin rejects.
     */
    private static ItemStack findStaff(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof VoidShapingStaff) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof VoidShapingStaff) return player.m_21206_();
        return ItemStack.f_41583_;
    }

    /**
     * Uses the same hand and carrier rules as requireValid: the held stack itself for direct
     * sessions, otherwise the blueprint in the staff's slot.
     */
    private static ItemStack getBlueprint(ServerPlayer player, PrefabInteractionSession session) {
        ItemStack carrier = session.mainHand() ? player.m_21205_() : player.m_21206_();
        return session.directBlueprint() ? carrier
                : VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
    }
}
