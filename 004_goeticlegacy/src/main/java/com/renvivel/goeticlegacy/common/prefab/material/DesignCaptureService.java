/*
 * Captures a box of the world as a stored design and writes it, for a soul cost, onto an empty
 * echo held by a placed shaping staff block or by a shaping staff item in the player's hand.
 * capture and captureHeld validate the selection, snapshot it, import the snapshot into the design
 * store and save a transaction record in phase PREPARED before passing it to finish or finishHeld.
 * Those finishers charge the cost through the settlement ledger, move the record to PAID and write
 * the blueprint. They mark the record COMPLETED only after the server save call succeeds. tick
 * rescans unfinished records whenever the level counter is a multiple of 20 and reruns the
 * matching finisher, so a step that threw can be resumed later.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlementLedger;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.storage.DesignCaptureTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DesignCaptureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignCaptureService.class);
    /**
     * Transaction ids whose recovery failure has already been logged, so tick warns once per stuck
     * transaction rather than on every pass; an id is removed when its recovery succeeds, so a
     * later failure is reported again.
     */
    private static final Set<UUID> REPORTED_RECOVERY_FAILURES = new HashSet<>();

    /**
     * Value stored under "Mode" for transactions started from a hand-held staff; block-anchored
     * records carry no Mode entry, which is how pending and tick tell the two kinds apart.
     */
    private static final String HELD_MODE = "HELD";
    /**
     * Key in the held staff item's tag that holds the transaction id, letting finishHeld find that
     * same stack again after it has moved within the inventory.
     */
    private static final String STAFF_TRANSACTION = "GoeticDesignCaptureTransaction";

    private DesignCaptureService() {}

    /**
     * Block-anchored capture: anchor is the placed staff's position, and first and second are
     * opposite corners in any order. Every validation throws before the design is imported; once
     * the record is saved, a later failure leaves it for tick to resume.
     */
    public static void capture(ServerPlayer player, BlockPos anchor, BlockPos first, BlockPos second)
            throws IOException {
        PrefabJobRuntime runtime = requireRuntime();
        // Corners are normalised componentwise, e.g. first (0,5,0) and second (2,5,-1) give min
        // (0,5,-1) and max (2,5,0).
        BlockPos min = new BlockPos(Math.min(first.m_123341_(), second.m_123341_()),
            Math.min(first.m_123342_(), second.m_123342_()),
            Math.min(first.m_123343_(), second.m_123343_()));
        BlockPos max = new BlockPos(Math.max(first.m_123341_(), second.m_123341_()),
            Math.max(first.m_123342_(), second.m_123342_()),
            Math.max(first.m_123343_(), second.m_123343_()));
        PrefabRequestDispatcher.validateCaptureBounds(player, min, max);
        // The anchor must be within 64 of the player's position and within 16384 of both corners,
        // as measured by m_123331_.
        if (anchor.m_123331_(player.m_20183_()) > 64
                || anchor.m_123331_(min) > 16384
                || anchor.m_123331_(max) > 16384) {
            throw new IOException("Design capture is too far from its shaping sphere");
        }
        // Each chunk column the box touches is checked; >> 4 floors, so block x = -1 maps to chunk
        // -1 and x = 15 maps to chunk 0. One failing column aborts the whole capture.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                if (!player.m_284548_().m_7232_(cx, cz)) {
                    throw new IOException("Design capture chunks must be loaded");
                }
            }
        }
        // finish looks the staff up again from the stored anchor because it may run much later
        // from tick.
        PlacedShapingStaffBlockEntity staff = requireStaff(player, anchor);
        if (!BlueprintWritingMenu.emptyEcho(staff.design)) {
            throw new IOException("Design capture requires one empty echo");
        }
        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotArea(player.m_284548_(),
            min, max, PrefabEntityCapture.effectiveCaptureAll(player));
        // && binds tighter than ||, so a snapshot with no positions still counts as non-empty when
        // its structure tag has an "entities" entry.
        if (snapshot == null || snapshot.positions().isEmpty()
                && !snapshot.structureNBT().m_128441_("entities")) {
            throw new IOException("Design capture is empty");
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("displayName", "Captured Blueprint");
        metadata.addProperty("rarity", "common");
        ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
        // Only the returned content id goes into the transaction record; the snapshot itself is
        // not kept there.
        String contentId = store.importDesign(new PortableBlueprintFiles.Design(
            snapshot.structureNBT(), metadata));
        store.get(contentId);
        int cost;
        // The cost uses the inclusive box size, e.g. min (0,5,-1) to max (2,5,0) is 3 x 1 x 2. The
        // capped result is then reduced to a tenth below.
        if (player.m_7500_()) {
            cost = 0;
        } else {
            cost = PrefabStructureDeployer.capSoulCost(player,
                PrefabStructureDeployer.calculateSoulCost(new Vec3i(max.m_123341_() - min.m_123341_() + 1,
                    max.m_123342_() - min.m_123342_() + 1, max.m_123343_() - min.m_123343_() + 1)));
        }
        // Creative players get zero both from the branch above and from tenthSoulCost.
        cost = tenthSoulCost(cost, player.m_7500_());
        UUID id = UUID.randomUUID();
        // Anchor and Dimension are persisted so finish and tick can rebuild the context without
        // the original call's arguments.
        CompoundTag tx = new CompoundTag();
        tx.m_128405_("Version", 1);
        tx.m_128362_("Id", id);
        tx.m_128362_("Actor", player.m_20148_());
        tx.m_128356_("Anchor", anchor.m_121878_());
        tx.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tx.m_128359_("Design", contentId);
        tx.m_128405_("SoulCost", cost);
        tx.m_128359_("Phase", "PREPARED");
        DesignCaptureTransactionStore transactions =
            new DesignCaptureTransactionStore(runtime.worldRoot());
        // The record is saved before finish runs, so if finish throws the record remains for tick
        // to retry.
        transactions.save(tx);
        finish(player, tx, transactions);
    }

    /**
     * Hand-held variant: staff is the stack the player holds. The checks and transaction flow
     * mirror capture, but the record stores the hand instead of an anchor, and the blueprint goes
     * into the staff's slot 0.
     */
    public static void captureHeld(ServerPlayer player, ItemStack staff, BlockPos first, BlockPos second)
            throws IOException {
        if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
            throw new IOException("A shaping staff must be held");
        }
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
        if (handler == null || !BlueprintWritingMenu.emptyEcho(handler.getStackInSlot(0))) {
            throw new IOException("Tracing requires one empty echo in the held shaping staff");
        }
        // The comparison uses ==, so staff must be the very stack object in a hand, not an equal
        // copy. The hand found is recorded for recovery.
        InteractionHand hand = player.m_21205_() == staff ? InteractionHand.MAIN_HAND :
            player.m_21206_() == staff ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            throw new IOException("The tracing staff is no longer held");
        }
        BlockPos min = new BlockPos(Math.min(first.m_123341_(), second.m_123341_()),
            Math.min(first.m_123342_(), second.m_123342_()),
            Math.min(first.m_123343_(), second.m_123343_()));
        BlockPos max = new BlockPos(Math.max(first.m_123341_(), second.m_123341_()),
            Math.max(first.m_123342_(), second.m_123342_()),
            Math.max(first.m_123343_(), second.m_123343_()));
        PrefabRequestDispatcher.validateCaptureBounds(player, min, max);
        // With no anchor, both corners are measured from the player's own position against the
        // same 16384 limit.
        if (player.m_20183_().m_123331_(min) > 16384
                || player.m_20183_().m_123331_(max) > 16384) {
            throw new IOException("Tracing selection is too far away");
        }
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                if (!player.m_284548_().m_7232_(cx, cz)) {
                    throw new IOException("Tracing chunks must be loaded");
                }
            }
        }
        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotArea(player.m_284548_(),
            min, max, PrefabEntityCapture.effectiveCaptureAll(player));
        if (snapshot == null || snapshot.positions().isEmpty()
                && !snapshot.structureNBT().m_128441_("entities")) {
            throw new IOException("Tracing selection is empty");
        }
        int sx = max.m_123341_() - min.m_123341_() + 1;
        int sy = max.m_123342_() - min.m_123342_() + 1;
        int sz = max.m_123343_() - min.m_123343_() + 1;
        String name = Component.m_237110_("message.goeticlegacy.prefab.auto_name",
            player.m_7755_().getString(), sx, sy, sz).getString();
        JsonObject metadata = new JsonObject();
        metadata.addProperty("displayName", name);
        metadata.addProperty("rarity", "common");
        ConstructionDesignStore store =
            new ConstructionDesignStore(requireRuntime().blobs());
        String contentId = store.importDesign(new PortableBlueprintFiles.Design(
            snapshot.structureNBT(), metadata));
        // Unlike capture, the tenth is taken when the record is written below.
        int cost = player.m_7500_() ? 0 : PrefabStructureDeployer.capSoulCost(player,
            PrefabStructureDeployer.calculateSoulCost(new Vec3i(sx, sy, sz)));
        UUID id = UUID.randomUUID();
        CompoundTag tx = new CompoundTag();
        tx.m_128405_("Version", 1);
        tx.m_128362_("Id", id);
        tx.m_128362_("Actor", player.m_20148_());
        tx.m_128359_("Mode", HELD_MODE);
        tx.m_128359_("Hand", hand == InteractionHand.MAIN_HAND ? "MAIN_HAND" : "OFF_HAND");
        tx.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tx.m_128359_("Design", contentId);
        tx.m_128405_("SoulCost", tenthSoulCost(cost, player.m_7500_()));
        tx.m_128359_("Phase", "PREPARED");
        DesignCaptureTransactionStore transactions =
            new DesignCaptureTransactionStore(requireRuntime().worldRoot());
        // The id is written into the staff's tag before the m_195514_ call and before the record
        // is saved; if that call returns false the method throws and no transaction record is
        // saved.
        staff.m_41784_().m_128362_(STAFF_TRANSACTION, id);
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Tracing carrier could not be durably locked");
        }
        transactions.save(tx);
        finishHeld(player, tx, transactions);
    }

    /**
     * Returns the first block-anchored record that is not COMPLETED and matches the player's
     * current dimension and the anchor's packed long; held-mode records are skipped, and the
     * result is null when none match.
     */
    public static CompoundTag pending(ServerPlayer player, BlockPos anchor) throws IOException {
        for (CompoundTag tx : new DesignCaptureTransactionStore(requireRuntime().worldRoot()).all()) {
            if (!HELD_MODE.equals(tx.m_128461_("Mode"))
                    && !tx.m_128461_("Phase").equals("COMPLETED")
                    && tx.m_128461_("Dimension").equals(player.m_9236_()
                        .m_46472_().m_135782_().toString())
                    && tx.m_128454_("Anchor") == anchor.m_121878_()) {
                return tx;
            }
        }
        return null;
    }

    /**
     * Finishes or resumes a block-anchored transaction. Each phase change is saved before the next
     * step, so a retry from tick continues from the last saved phase.
     */
    private static void finish(ServerPlayer player, CompoundTag tx,
                               DesignCaptureTransactionStore transactions) throws IOException {
        BlockPos anchor = BlockPos.m_122022_(tx.m_128454_("Anchor"));
        PlacedShapingStaffBlockEntity staff = requireStaff(player, anchor);
        UUID id = tx.m_128342_("Id");
        // A blueprint already carrying this transaction id means an earlier run inscribed it, so
        // the record is only closed and nothing is charged again.
        if (staff.design.m_41720_() instanceof ConstructionBlueprintItem
                && id.equals(ConstructionBlueprintItem.getBlueprintId(staff.design))) {
            tx.m_128359_("Phase", "COMPLETED");
            transactions.save(tx);
            return;
        }
        // Anything but an empty echo in the slot throws with the record unchanged, and tick keeps
        // retrying.
        if (!BlueprintWritingMenu.emptyEcho(staff.design)) {
            throw new IOException("Empty echo changed during design capture");
        }
        // The stored cost is positive and is negated here, e.g. SoulCost 3 becomes a settlement of
        // -3 keyed by the transaction id.
        SoulSettlement settlement = new SoulSettlement(id, -tx.m_128451_("SoulCost"));
        SoulSettlementLedger.ApplyResult applied = requireRuntime().settlementLedger().apply(
            settlement, id, tx.m_128342_("Actor"), player);
        // Any result other than APPLIED throws with the phase still PREPARED.
        if (applied != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("Design capture soul settlement rejected: " + applied);
        }
        tx.m_128359_("Phase", "PAID");
        transactions.save(tx);
        ConstructionDesignStore.Design design =
            new ConstructionDesignStore(requireRuntime().blobs()).get(tx.m_128461_("Design"));
        // The inscribed blueprint replaces the empty echo, targetSelected is cleared, and
        // changed() is called on the block entity before the save.
        staff.design = ConstructionManufacturingService.inscribe(player, design, id);
        staff.targetSelected = false;
        staff.changed();
        // If the save call returns false the record stays PAID; the next run finds a blueprint
        // with this id on the staff and only marks it COMPLETED.
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Design capture output was not durably saved");
        }
        tx.m_128359_("Phase", "COMPLETED");
        transactions.save(tx);
    }

    /**
     * Held counterpart of finish: the staff is located through its tag rather than by position,
     * and the tag is removed once the blueprint is written.
     */
    private static void finishHeld(ServerPlayer player, CompoundTag tx,
                                   DesignCaptureTransactionStore transactions) throws IOException {
        UUID id = tx.m_128342_("Id");
        ItemStack staff = findHeldTransactionStaff(player, tx);
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
        if (handler == null) {
            throw new IOException("Tracing staff carrier is unavailable");
        }
        ItemStack current = handler.getStackInSlot(0);
        if (current.m_41720_() instanceof ConstructionBlueprintItem
                && id.equals(ConstructionBlueprintItem.getBlueprintId(current))) {
            staff.m_41784_().m_128473_(STAFF_TRANSACTION);
            tx.m_128359_("Phase", "COMPLETED");
            transactions.save(tx);
            return;
        }
        if (!BlueprintWritingMenu.emptyEcho(current)) {
            throw new IOException("Tracing empty echo changed");
        }
        SoulSettlement settlement = new SoulSettlement(id, -tx.m_128451_("SoulCost"));
        SoulSettlementLedger.ApplyResult applied = requireRuntime().settlementLedger().apply(
            settlement, id, tx.m_128342_("Actor"), player);
        if (applied != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("Tracing soul settlement rejected: " + applied);
        }
        tx.m_128359_("Phase", "PAID");
        transactions.save(tx);
        ConstructionDesignStore.Design design =
            new ConstructionDesignStore(requireRuntime().blobs()).get(tx.m_128461_("Design"));
        handler.setProjectedBlueprint(ConstructionManufacturingService.inscribe(player, design, id));
        staff.m_41784_().m_128473_(STAFF_TRANSACTION);
        player.m_150109_().m_6596_();
        // A false result throws with the record still PAID.
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Tracing output was not durably saved");
        }
        tx.m_128359_("Phase", "COMPLETED");
        transactions.save(tx);
    }

    /**
     * First searches every inventory slot for a staff tagged with this id. Failing that, it adopts
     * the stack in the recorded hand if it is a shaping staff with an empty echo, tagging it with
     * the id; otherwise it throws and tick retries later.
     */
    private static ItemStack findHeldTransactionStaff(ServerPlayer player, CompoundTag tx)
            throws IOException {
        UUID id = tx.m_128342_("Id");
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (matchesTransaction(candidate, id)) return candidate;
        }
        ItemStack preferred = "OFF_HAND".equals(tx.m_128461_("Hand"))
            ? player.m_21206_() : player.m_21205_();
        if (preferred.m_41720_() instanceof VoidShapingStaff) {
            VoidShapingStaff.BlueprintSlotHandler handler =
                VoidShapingStaff.BlueprintSlotHandler.get(preferred);
            if (handler != null && BlueprintWritingMenu.emptyEcho(handler.getStackInSlot(0))) {
                preferred.m_41784_().m_128362_(STAFF_TRANSACTION, id);
                return preferred;
            }
        }
        throw new IOException("Tracing is waiting for its original shaping staff");
    }

    private static boolean matchesTransaction(ItemStack stack, UUID id) {
        // m_41782_ is tested before m_41783_ is read, so stacks without a tag are rejected before
        // their tag is accessed.
        return stack.m_41720_() instanceof VoidShapingStaff && stack.m_41782_()
            && stack.m_41783_().m_128403_(STAFF_TRANSACTION)
            && id.equals(stack.m_41783_().m_128342_(STAFF_TRANSACTION));
    }

    /**
     * Recovery pass. It skips completed records, records whose actor the player list does not
     * return, and actors now in another dimension.
     */
    public static void tick(MinecraftServer server) {
        if (server.m_129783_().m_46467_() % 20 != 0) return;
        try {
            DesignCaptureTransactionStore transactions =
                new DesignCaptureTransactionStore(requireRuntime().worldRoot());
            for (CompoundTag tx : transactions.all()) {
                if (tx.m_128461_("Phase").equals("COMPLETED")) continue;
                ServerPlayer player = server.m_6846_().m_11259_(tx.m_128342_("Actor"));
                if (player == null || !tx.m_128461_("Dimension").equals(player.m_9236_()
                        .m_46472_().m_135782_().toString())) continue;
                try {
                    if (HELD_MODE.equals(tx.m_128461_("Mode"))) {
                        finishHeld(player, tx, transactions);
                    } else {
                        finish(player, tx, transactions);
                    }
                    // Success clears the reported flag for this id.
                    REPORTED_RECOVERY_FAILURES.remove(tx.m_128342_("Id"));
                } catch (IOException failure) {
                    // add returns false when the id is already present, so each stuck transaction
                    // is logged once until it recovers.
                    if (REPORTED_RECOVERY_FAILURES.add(tx.m_128342_("Id"))) {
                        LOGGER.warn("[PrefabConstruction] design capture recovery is waiting: tx={}",
                            tx.m_128342_("Id"), failure);
                    }
                }
            }
        } catch (IOException failure) {
            // A failure to list the records is logged on every qualifying pass, unlike the
            // per-record failures.
            LOGGER.warn("[PrefabConstruction] could not scan design capture transactions", failure);
        }
    }

    /**
     * Accepts the block entity at anchor only if it is a placed shaping staff whose owner equals
     * the player's m_20148_ UUID and m_7966_ passes for this player at anchor; any failed check
     * gives the same message.
     */
    private static PlacedShapingStaffBlockEntity requireStaff(ServerPlayer player, BlockPos anchor)
            throws IOException {
        if (!(player.m_284548_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity staff)
                || !player.m_20148_().equals(staff.owner)
                || !player.m_9236_().m_7966_(player, anchor)) {
            throw new IOException("Design capture shaping sphere is unavailable");
        }
        return staff;
    }

    /**
     * capture, captureHeld and pending go through this and throw when no runtime is active; tick
     * catches the same exception and logs it.
     */
    private static PrefabJobRuntime requireRuntime() throws IOException {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) throw new IOException("Prefab runtime unavailable");
        return runtime;
    }

    /** Returns a tenth of the capped creation cost, rounded up and at least one; zero in creative. */
    static int tenthSoulCost(int cappedCreateCost, boolean creative) {
        if (creative) return 0;
        if (cappedCreateCost < 0) throw new IllegalArgumentException("negative CREATE soul cost");
        // floorDiv(cost + 9, 10) rounds up: 25 gives 34 / 10 = 3, 30 gives 3, and 0 gives 0, which
        // max lifts to 1.
        return Math.max(1, Math.floorDiv(cappedCreateCost + 9, 10));
    }
}
