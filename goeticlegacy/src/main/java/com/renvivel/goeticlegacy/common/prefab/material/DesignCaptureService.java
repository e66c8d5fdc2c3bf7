/*
 * Captures a selected block region into an empty echo and charges a soul cost for it, either
 * through a placed shaping sphere found by anchor position or through a shaping staff in the
 * player's hand. Each capture imports the snapshot into the content store, then persists a
 * transaction record whose Phase moves from PREPARED to PAID to COMPLETED. The record is saved
 * again after each step, so the work can resume after a failure or restart. finish and finishHeld
 * do that work, both right after capture and from tick, which keeps retrying unfinished records
 * for online actors. isCapturedResult lets a retry see that the output already exists and only
 * mark the record done.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionCarrierRecord;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlementLedger;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.storage.DesignCaptureTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures a world region as a construction design into an empty echo,
 * paying its soul cost through a recoverable, persisted transaction.
 */
public final class DesignCaptureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignCaptureService.class);
    /**
     * Transaction ids whose recovery failure has already been logged; tick adds an id on its first
     * failure and removes it on success, so each stalled record logs one warning until it
     * recovers.
     */
    private static final Set<UUID> REPORTED_RECOVERY_FAILURES = new HashSet<>();
    /**
     * Mode value that marks a held-staff transaction; records without a Mode are sphere
     * transactions keyed by Anchor.
     */
    private static final String HELD_MODE = "HELD";
    /**
     * Custom-data key on the held staff that holds the transaction id, which
     * findHeldTransactionStaff uses to find that staff again.
     */
    private static final String STAFF_TRANSACTION = "GoeticDesignCaptureTransaction";

    private DesignCaptureService() {}

    /**
     * Sphere capture: runs every policy, range, chunk and echo check before any content is
     * imported, then writes a PREPARED record and drives it through finish. Each rejection is
     * reported by throwing IOException.
     */
    public static void capture(ServerPlayer player, BlockPos pos, BlockPos a, BlockPos b) throws IOException {
        PrefabServerPolicy.requireDesignCapture();
        // The contents preference is read and policy-checked before anything else, so a denied
        // preference stops the capture before any world work.
        boolean includeContents = selectedContents(player);
        PrefabJobRuntime runtime = requireRuntime();
        // Normalises the two corners into per-component min and max, so a and b can be given in
        // any order.
        BlockPos min = new BlockPos(
            Math.min(a.m_123341_(), b.m_123341_()),
            Math.min(a.m_123342_(), b.m_123342_()),
            Math.min(a.m_123343_(), b.m_123343_())
        );
        BlockPos max = new BlockPos(
            Math.max(a.m_123341_(), b.m_123341_()),
            Math.max(a.m_123342_(), b.m_123342_()),
            Math.max(a.m_123343_(), b.m_123343_())
        );
        PrefabRequestDispatcher.validateCaptureBounds(player, min, max);
        // The product 128.0 * 128.0 shows these are squared-distance checks: the corners must lie
        // within 128 of the sphere position, and the player within the smaller 64.0 bound of it.
        if (pos.m_123331_(player.m_20183_()) > 64.0
            || pos.m_123331_(min) > 128.0 * 128.0
            || pos.m_123331_(max) > 128.0 * 128.0) {
            throw new IOException("Design capture is too far from its shaping sphere");
        }
        // A shift by 4 turns block coordinates into 16-block chunk coordinates; for example x from
        // -1 to 31 covers chunks -1, 0 and 1. Every chunk in the rectangle must pass the level
        // check, or the capture is refused.
        for (int chunkX = min.m_123341_() >> 4; chunkX <= (max.m_123341_() >> 4); chunkX++) {
            for (int chunkZ = min.m_123343_() >> 4; chunkZ <= (max.m_123343_() >> 4); chunkZ++) {
                if (!player.m_284548_().m_7232_(chunkX, chunkZ)) {
                    throw new IOException("Design capture chunks must be loaded");
                }
            }
        }

        PlacedShapingStaffBlockEntity staff = requireStaff(player, pos);
        // The sphere's design slot must hold exactly an empty echo, checked before import; finish
        // checks it again because the slot can change before payment.
        if (!BlueprintWritingMenu.emptyEcho(staff.design)) {
            throw new IOException("Design capture requires one empty echo");
        }

        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotAccessibleArea(
            player, min, max, PrefabEntityCapture.effectiveCaptureAll(player)
        );
        // A selection counts as empty only when it has no positions and the structure NBT has no
        // "entities" key, so an entity-only capture is still accepted.
        if (snapshot == null || (snapshot.positions().isEmpty() && !snapshot.structureNBT().m_128441_("entities"))) {
            throw new IOException("Design capture is empty");
        }

        // Build import metadata
        JsonObject metadata = new JsonObject();
        metadata.addProperty("displayName", "Captured Blueprint");
        metadata.addProperty("rarity", "common");

        ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
        // The returned content id is what the record stores as Design; validateRecoveryHeader
        // later requires it to be 64 lowercase hex characters.
        String contentId = store.importDesign(
            new PortableBlueprintFiles.Design(snapshot.structureNBT(), metadata),
            includeContents
        );
        store.get(contentId);

        // Sizes are inclusive, so corners (0,0,0) and (9,4,9) give 10 by 5 by 10. Players for whom
        // m_7500_ is true pay a full cost of 0 and skip the cost calculation.
        int fullCreateCost = player.m_7500_() ? 0
            : PrefabStructureDeployer.capSoulCost(player, PrefabStructureDeployer.calculateSoulCost(new Vec3i(
                max.m_123341_() - min.m_123341_() + 1,
                max.m_123342_() - min.m_123342_() + 1,
                max.m_123343_() - min.m_123343_() + 1
            )));
        // Only a tenth of the capped full cost is charged; see tenthSoulCost.
        int cost = tenthSoulCost(fullCreateCost, player.m_7500_());
        // The random id names the record, the ledger settlement and the inscribed output, which
        // ties all three together for recovery.
        UUID transactionId = UUID.randomUUID();
        CompoundTag transaction = new CompoundTag();
        transaction.m_128405_("Version", 1);
        transaction.m_128362_("Id", transactionId);
        transaction.m_128362_("Actor", player.m_20148_());
        transaction.m_128356_("Anchor", pos.m_121878_());
        transaction.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        transaction.m_128359_("Design", contentId);
        transaction.m_128405_("SoulCost", cost);
        // The record is saved as PREPARED before any soul is taken, so a failure from here on
        // leaves a record that tick can resume.
        transaction.m_128359_("Phase", "PREPARED");

        DesignCaptureTransactionStore transactions = new DesignCaptureTransactionStore(runtime.worldRoot());
        transactions.save(transaction);
        finish(player, transaction, transactions);
    }

    /**
     * Held-staff capture: same checks and record as capture, but the echo is in slot 0 of the
     * staff, the range is measured from the player, and the record stores the hand instead of an
     * anchor.
     */
    public static void captureHeld(ServerPlayer player, ItemStack staff, BlockPos a, BlockPos b)
        throws IOException {
        PrefabServerPolicy.requireDesignCapture();
        boolean includeContents = selectedContents(player);
        // Throws unless the stack's item is a VoidShapingStaff.
        if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
            throw new IOException("A shaping staff must be held");
        }
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
        if (handler == null || !BlueprintWritingMenu.emptyEcho(handler.getStackInSlot(0))) {
            throw new IOException("Tracing requires one empty echo in the held shaping staff");
        }
        // The hand is found by identity comparison with the stacks in the two hands, so a copy of
        // the staff no longer in either hand is refused.
        InteractionHand hand = player.m_21205_() == staff ? InteractionHand.MAIN_HAND
            : player.m_21206_() == staff ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            throw new IOException("The tracing staff is no longer held");
        }
        BlockPos min = new BlockPos(
            Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_())
        );
        BlockPos max = new BlockPos(
            Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_())
        );
        PrefabRequestDispatcher.validateCaptureBounds(player, min, max);
        // The same squared limit of 128 as sphere capture, but measured from the player's
        // position, since there is no placed sphere.
        if (player.m_20183_().m_123331_(min) > 128.0 * 128.0
            || player.m_20183_().m_123331_(max) > 128.0 * 128.0) {
            throw new IOException("Tracing selection is too far away");
        }
        for (int chunkX = min.m_123341_() >> 4; chunkX <= (max.m_123341_() >> 4); chunkX++) {
            for (int chunkZ = min.m_123343_() >> 4; chunkZ <= (max.m_123343_() >> 4); chunkZ++) {
                if (!player.m_284548_().m_7232_(chunkX, chunkZ)) {
                    throw new IOException("Tracing chunks must be loaded");
                }
            }
        }
        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotAccessibleArea(
            player, min, max, PrefabEntityCapture.effectiveCaptureAll(player)
        );
        if (snapshot == null
            || (snapshot.positions().isEmpty() && !snapshot.structureNBT().m_128441_("entities"))) {
            throw new IOException("Tracing selection is empty");
        }

        // Inclusive extents, reused for both the auto name and the cost.
        int sizeX = max.m_123341_() - min.m_123341_() + 1;
        int sizeY = max.m_123342_() - min.m_123342_() + 1;
        int sizeZ = max.m_123343_() - min.m_123343_() + 1;
        // Fills the translated auto-name message with the player's name and the three sizes, and
        // stores the result as displayName.
        String autoName = Component.m_237110_(
            "message.goeticlegacy.prefab.auto_name",
            player.m_7755_().getString(), sizeX, sizeY, sizeZ
        ).getString();

        JsonObject metadata = new JsonObject();
        metadata.addProperty("displayName", autoName);
        metadata.addProperty("rarity", "common");
        ConstructionDesignStore store = new ConstructionDesignStore(requireRuntime().blobs());
        String contentId = store.importDesign(
            new PortableBlueprintFiles.Design(snapshot.structureNBT(), metadata),
            includeContents
        );

        int fullCost = player.m_7500_() ? 0
            : PrefabStructureDeployer.capSoulCost(player, PrefabStructureDeployer.calculateSoulCost(
                new Vec3i(sizeX, sizeY, sizeZ)
            ));
        UUID transactionId = UUID.randomUUID();
        CompoundTag transaction = new CompoundTag();
        transaction.m_128405_("Version", 1);
        transaction.m_128362_("Id", transactionId);
        transaction.m_128362_("Actor", player.m_20148_());
        // HELD mode with a Hand replaces Anchor; validateRecoveryHeader requires Hand to be
        // MAIN_HAND or OFF_HAND for this mode.
        transaction.m_128359_("Mode", HELD_MODE);
        transaction.m_128359_("Hand", hand == InteractionHand.MAIN_HAND ? "MAIN_HAND" : "OFF_HAND");
        transaction.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        transaction.m_128359_("Design", contentId);
        transaction.m_128405_("SoulCost", tenthSoulCost(fullCost, player.m_7500_()));
        transaction.m_128359_("Phase", "PREPARED");
        DesignCaptureTransactionStore transactions = new DesignCaptureTransactionStore(
            requireRuntime().worldRoot()
        );
        // The staff is tagged with the transaction id before the durable save, so the saved player
        // data already links this staff to the record.
        staff.m_41784_().m_128362_(STAFF_TRANSACTION, transactionId);
        // If this save call reports failure, no record is written and the capture aborts with only
        // the staff tag left behind.
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Tracing carrier could not be durably locked");
        }
        transactions.save(transaction);
        finishHeld(player, transaction, transactions);
    }

    /**
     * Reads staff preference flag 10 as the include-contents choice, and lets the policy check
     * reject it by throwing.
     */
    private static boolean selectedContents(ServerPlayer actor) {
        boolean includeContents = StaffPreferences.flag(
            actor, 10
        );
        PrefabServerPolicy.requireContainerContents(includeContents);
        return includeContents;
    }

    /**
     * Returns the first unfinished sphere record whose dimension matches the actor's and whose
     * Anchor equals pos as a packed long, or null when none matches.
     */
    public static CompoundTag pending(ServerPlayer actor, BlockPos pos) throws IOException {
        DesignCaptureTransactionStore transactions = new DesignCaptureTransactionStore(
            requireRuntime().worldRoot()
        );
        for (CompoundTag transaction : transactions.all()) {
            // Held records are skipped because they have no Anchor to match.
            if (!HELD_MODE.equals(transaction.m_128461_("Mode"))
                && !transaction.m_128461_("Phase").equals("COMPLETED")
                && transaction.m_128461_("Dimension").equals(
                    actor.m_9236_().m_46472_().m_135782_().toString()
                )
                && transaction.m_128454_("Anchor") == pos.m_121878_()) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * Drives a sphere record from its saved phase to COMPLETED; capture calls it directly and tick
     * calls it on retry, so each step must cope with having run before.
     */
    private static void finish(ServerPlayer player, CompoundTag transaction, DesignCaptureTransactionStore transactions)
        throws IOException {
        validateRecoveryHeader(player, transaction);
        PlacedShapingStaffBlockEntity staff = requireStaff(
            player, BlockPos.m_122022_(transaction.m_128454_("Anchor"))
        );
        UUID id = transaction.m_128342_("Id");
        // If the sphere already holds the output for this id and design, an earlier run finished
        // everything but the last save, so only the phase is updated.
        if (isCapturedResult(player, staff.design, transaction)) {
            transaction.m_128359_("Phase", "COMPLETED");
            transactions.save(transaction);
            return;
        }
        // With no output present, the slot must still be an empty echo; anything else means the
        // slot changed while the record was open.
        if (!BlueprintWritingMenu.emptyEcho(staff.design)) {
            throw new IOException("Empty echo changed during design capture");
        }
        // Loads the design and checks payment state before charging; see paymentDesign for the
        // PAID and policy rules.
        ConstructionDesignStore.Design design = paymentDesign(player, transaction);
        // The debit is the negated SoulCost, keyed by the transaction id; for example a cost of 3
        // is applied as -3.
        SoulSettlement settlement = new SoulSettlement(id, -transaction.m_128451_("SoulCost"));
        SoulSettlementLedger.ApplyResult result = requireRuntime().settlementLedger()
            .apply(settlement, id, transaction.m_128342_("Actor"), player);
        if (result != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("Design capture soul settlement rejected: " + result);
        }
        // PAID is saved before the output is inscribed, so a retry after this point is checked
        // against payment evidence rather than re-checking policy.
        transaction.m_128359_("Phase", "PAID");
        transactions.save(transaction);
        // The inscribed output carries the transaction id, which is what isCapturedResult matches
        // on a later retry.
        staff.design = ConstructionManufacturingService.inscribe(player, design, id);
        staff.targetSelected = false;
        staff.changed();
        // COMPLETED is written only after this durable save reports success; on failure the record
        // stays PAID and tick retries.
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Design capture output was not durably saved");
        }
        transaction.m_128359_("Phase", "COMPLETED");
        transactions.save(transaction);
    }

    /**
     * Held counterpart of finish: the same phase steps, but the output goes into slot 0 of the
     * staff found by findHeldTransactionStaff, and the staff's transaction tag is removed once the
     * output exists.
     */
    private static void finishHeld(ServerPlayer player, CompoundTag transaction,
                                   DesignCaptureTransactionStore transactions) throws IOException {
        validateRecoveryHeader(player, transaction);
        UUID id = transaction.m_128342_("Id");
        // Throws while the original staff cannot be found, which leaves the record for a later
        // tick.
        ItemStack staff = findHeldTransactionStaff(player, transaction);
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
        if (handler == null) {
            throw new IOException("Tracing staff carrier is unavailable");
        }
        ItemStack current = handler.getStackInSlot(0);
        if (isCapturedResult(player, current, transaction)) {
            // Clears the link tag even on the already-done path, so the staff is not matched again
            // by a later record.
            staff.m_41784_().m_128473_(STAFF_TRANSACTION);
            transaction.m_128359_("Phase", "COMPLETED");
            transactions.save(transaction);
            return;
        }
        if (!BlueprintWritingMenu.emptyEcho(current)) {
            throw new IOException("Tracing empty echo changed");
        }
        ConstructionDesignStore.Design design = paymentDesign(player, transaction);
        SoulSettlement settlement = new SoulSettlement(id, -transaction.m_128451_("SoulCost"));
        SoulSettlementLedger.ApplyResult result = requireRuntime().settlementLedger()
            .apply(settlement, id, transaction.m_128342_("Actor"), player);
        if (result != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("Tracing soul settlement rejected: " + result);
        }
        transaction.m_128359_("Phase", "PAID");
        transactions.save(transaction);
        // The inscribed output replaces the empty echo in slot 0 through the handler, and the
        // inventory's m_6596_ call follows so the edit is flagged.
        handler.setProjectedBlueprint(ConstructionManufacturingService.inscribe(player, design, id));
        staff.m_41784_().m_128473_(STAFF_TRANSACTION);
        player.m_150109_().m_6596_();
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Tracing output was not durably saved");
        }
        transaction.m_128359_("Phase", "COMPLETED");
        transactions.save(transaction);
    }

    /**
     * Rejects any record whose shape cannot be trusted for recovery. Type ids 3, 8 and 4 are the
     * standard NBT int, string and long tags. The check requires version 1, both UUIDs present,
     * the matching actor and current dimension, a non-negative SoulCost, a PREPARED or PAID phase,
     * and a 64-character lowercase hex Design.
     */
    private static void validateRecoveryHeader(ServerPlayer player, CompoundTag transaction)
        throws IOException {
        // Mode must be absent or HELD; HELD needs a valid Hand and any other mode needs a long
        // Anchor. COMPLETED records fail here, so they are never driven again.
        if (!transaction.m_128425_("Version", 3) || transaction.m_128451_("Version") != 1
            || !transaction.m_128403_("Id") || !transaction.m_128403_("Actor")
            || !transaction.m_128342_("Actor").equals(player.m_20148_())
            || !transaction.m_128461_("Dimension").equals(
                player.m_284548_().m_46472_().m_135782_().toString()
            )
            || !transaction.m_128425_("SoulCost", 3) || transaction.m_128451_("SoulCost") < 0
            || (!transaction.m_128461_("Phase").equals("PREPARED")
                && !transaction.m_128461_("Phase").equals("PAID"))
            || !transaction.m_128425_("Design", 8)
            || !transaction.m_128461_("Design").matches("[a-f0-9]{64}")
            || (transaction.m_128441_("Mode") && !transaction.m_128425_("Mode", 8))
            || (!transaction.m_128461_("Mode").isEmpty()
                && !HELD_MODE.equals(transaction.m_128461_("Mode")))
            || (HELD_MODE.equals(transaction.m_128461_("Mode"))
                && !"MAIN_HAND".equals(transaction.m_128461_("Hand"))
                && !"OFF_HAND".equals(transaction.m_128461_("Hand")))
            || (!HELD_MODE.equals(transaction.m_128461_("Mode"))
                && !transaction.m_128425_("Anchor", 4))) {
            throw new IOException("Invalid frozen design capture recovery header");
        }
    }

    /**
     * Loads the stored design and asks the ledger whether this transaction's debit has already
     * been applied. A RuntimeException from either step becomes an IOException marked as needing
     * review.
     */
    private static ConstructionDesignStore.Design paymentDesign(ServerPlayer player,
                                                                CompoundTag transaction) throws IOException {
        PrefabJobRuntime runtime = requireRuntime();
        UUID transactionId = transaction.m_128342_("Id");
        ConstructionDesignStore.Design design;
        boolean alreadyPaid;
        try {
            design = new ConstructionDesignStore(runtime.blobs())
                .get(transaction.m_128461_("Design"));
            alreadyPaid = runtime.settlementLedger().hasAppliedDebit(
                new SoulSettlement(transactionId, -transaction.m_128451_("SoulCost")),
                transactionId, transaction.m_128342_("Actor"), player
            );
        } catch (RuntimeException malformed) {
            throw new IOException(
                "Invalid frozen design capture payment data; review required",
                malformed
            );
        }
        // A PAID record with a nonzero cost must have a matching debit in the ledger; a PAID
        // record with zero cost needs no evidence.
        if (transaction.m_128461_("Phase").equals("PAID")) {
            if (transaction.m_128451_("SoulCost") != 0 && !alreadyPaid) {
                throw new IOException(
                    "Paid design capture is missing its payment evidence; review required"
                );
            }
            return design;
        }
        // Policy is re-checked only while nothing is paid, and the design's own includesContents
        // flag is what gets checked. A denial becomes an IOException, so tick logs it and retries
        // instead of failing.
        if (!alreadyPaid) {
            // Re-check operator policy only while nothing has been paid yet.
            try {
                PrefabServerPolicy.requireDesignCapture();
                PrefabServerPolicy.requireContainerContents(design.includesContents());
            } catch (IllegalStateException denied) {
                throw new IOException(denied.getMessage(), denied);
            }
        }
        return design;
    }

    /**
     * Finds the staff for a held record in three steps. First, any staff whose slot 0 already
     * holds the output is returned at once. Next comes the first stack tagged with this id. Last,
     * the recorded hand is tried, but only if it holds a staff with an empty echo.
     */
    private static ItemStack findHeldTransactionStaff(ServerPlayer player, CompoundTag transaction)
        throws IOException {
        UUID id = transaction.m_128342_("Id");
        ItemStack candidateStaff = ItemStack.f_41583_;
        // The result check returns from inside the loop, so an output staff wins even if a tagged
        // stack came earlier; only the first tagged stack is kept as the candidate.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof VoidShapingStaff) {
                VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(stack);
                if (handler != null && isCapturedResult(player, handler.getStackInSlot(0), transaction)) {
                    return stack;
                }
            }
            if (candidateStaff.m_41619_() && matchesTransaction(stack, id)) {
                candidateStaff = stack;
            }
        }
        if (!candidateStaff.m_41619_()) {
            return candidateStaff;
        }
        // Fallback for when no stack carries the tag: a missing Hand value selects the main hand,
        // and only "OFF_HAND" selects the off hand.
        ItemStack mainHand = player.m_21205_();
        ItemStack preferred = "OFF_HAND".equals(transaction.m_128461_("Hand"))
            ? player.m_21206_() : mainHand;
        if (preferred.m_41720_() instanceof VoidShapingStaff) {
            VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(preferred);
            if (handler != null && BlueprintWritingMenu.emptyEcho(handler.getStackInSlot(0))) {
                // Tags the fallback staff with the id, so later retries find it through the
                // tagged-stack path.
                preferred.m_41784_().m_128362_(STAFF_TRANSACTION, id);
                return preferred;
            }
        }
        throw new IOException("Tracing is waiting for its original shaping staff");
    }

    /**
     * Reports whether a stack is the output of this transaction, in one of two forms. A
     * ConstructionBlueprintItem matches when its blueprint id and ConstructionDesignId equal the
     * record's Id and Design. A PrefabBlueprintItem matches when its stable id equals Id, the
     * registry has an entry and a carrier record for it, and that carrier is MATERIALIZED with the
     * same design.
     */
    private static boolean isCapturedResult(ServerPlayer player, ItemStack stack, CompoundTag transaction) {
        if (stack.m_41720_() instanceof ConstructionBlueprintItem
            && transaction.m_128342_("Id").equals(ConstructionBlueprintItem.getBlueprintId(stack))
            && transaction.m_128461_("Design").equals(
                stack.m_41784_().m_128461_("ConstructionDesignId")
            )) {
            return true;
        }
        if (stack.m_41720_() instanceof PrefabBlueprintItem
            && transaction.m_128342_("Id").equals(PrefabBlueprintItem.getStableBlueprintId(stack))) {
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
            ConstructionCarrierRecord carrier = registry.constructionCarrier(
                transaction.m_128342_("Id")
            );
            return registry.get(transaction.m_128342_("Id")) != null
                && carrier != null
                && carrier.state() == ConstructionCarrierRecord.State.MATERIALIZED
                && transaction.m_128461_("Design").equals(carrier.designId());
        }
        return false;
    }

    /**
     * True only for a VoidShapingStaff stack with custom data whose STAFF_TRANSACTION UUID equals
     * id.
     */
    private static boolean matchesTransaction(ItemStack stack, UUID id) {
        return stack.m_41720_() instanceof VoidShapingStaff && stack.m_41782_()
            && stack.m_41783_().m_128403_(STAFF_TRANSACTION) && id.equals(stack.m_41783_().m_128342_(STAFF_TRANSACTION));
    }

    /**
     * Periodic recovery pass over all stored records, run only when the overworld's m_46467_ value
     * is a multiple of 20. Records that are COMPLETED, whose actor is offline, or whose actor is
     * in another dimension are skipped until a later pass.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.m_129783_();
        if (overworld == null || overworld.m_46467_() % 20L != 0L) {
            return;
        }
        try {
            DesignCaptureTransactionStore transactions = new DesignCaptureTransactionStore(
                requireRuntime().worldRoot()
            );
            for (CompoundTag transaction : transactions.all()) {
                if (transaction.m_128461_("Phase").equals("COMPLETED")) {
                    continue;
                }
                // Recovery needs the actor online, because finish and finishHeld check ownership,
                // inventory and dimension against that player.
                ServerPlayer player = server.m_6846_().m_11259_(transaction.m_128342_("Actor"));
                if (player == null || !transaction.m_128461_("Dimension").equals(
                    player.m_9236_().m_46472_().m_135782_().toString()
                )) {
                    continue;
                }
                try {
                    // Records with HELD mode go to finishHeld; all others, including those with no
                    // Mode, go to finish.
                    if (HELD_MODE.equals(transaction.m_128461_("Mode"))) {
                        finishHeld(player, transaction, transactions);
                    } else {
                        finish(player, transaction, transactions);
                    }
                    // Success clears the log-once mark, so a later failure of the same id is
                    // logged again.
                    REPORTED_RECOVERY_FAILURES.remove(transaction.m_128342_("Id"));
                } catch (IOException atomicDeferral) {
                    // Log each waiting transaction only once until it recovers.
                    if (REPORTED_RECOVERY_FAILURES.add(transaction.m_128342_("Id"))) {
                        LOGGER.warn(
                            "[PrefabConstruction] design capture recovery is waiting: tx={}",
                            transaction.m_128342_("Id"), atomicDeferral
                        );
                    }
                }
            }
        } catch (IOException unreadable) {
            LOGGER.warn("[PrefabConstruction] could not scan design capture transactions", unreadable);
        }
    }

    /**
     * Returns the block entity at pos only if it is a PlacedShapingStaffBlockEntity owned by this
     * player and the level's m_7966_ check passes for the player at pos; any other case throws.
     */
    private static PlacedShapingStaffBlockEntity requireStaff(
        ServerPlayer player, BlockPos pos
    ) throws IOException {
        if (player.m_284548_().m_7702_(pos) instanceof PlacedShapingStaffBlockEntity staff
            && player.m_20148_().equals(staff.owner)
            && player.m_9236_().m_7966_(player, pos)) {
            return staff;
        }
        throw new IOException("Design capture shaping sphere is unavailable");
    }

    /**
     * Turns a missing active runtime into an IOException, so callers handle it like every other
     * refusal.
     */
    private static PrefabJobRuntime requireRuntime() throws IOException {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            throw new IOException("Prefab runtime unavailable");
        }
        return runtime;
    }

    /**
     * Charges a tenth of the full cost, rounded up, with a minimum of 1, and 0 when creative is
     * true. For example, 25 becomes floorDiv(34, 10) = 3, and 0 becomes 1. A negative full cost
     * throws IllegalArgumentException.
     */
    static int tenthSoulCost(int fullCost, boolean creative) {
        if (creative) {
            return 0;
        }
        if (fullCost < 0) {
            throw new IllegalArgumentException("negative CREATE soul cost");
        }
        // Adding 9 before floorDiv rounds up for non-negative input: 20 becomes 2 and 21 becomes
        // 3.
        return Math.max(1, Math.floorDiv(fullCost + 9, 10));
    }
}
