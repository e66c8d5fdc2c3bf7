/*
 * Runs material-paid construction of a building from a construction blueprint held in a placed
 * shaping staff. begin checks the staff, the design, the placement policy, the distance and the
 * soul cost, then writes a transaction record. The record either waits in CHECKING for the
 * admission authority (version 3) or goes straight to reserve, which extracts materials and calls
 * submit to hand a deploy request to the dispatcher. reconcile, run on demand and once a second by
 * tick, moves each record through its phases to DELIVERED or REFUNDED. The durable state is the
 * transaction files under the world root, the blueprint registry and per-player delivery receipts.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintHistory;
import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionCarrierRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignState;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementOrder;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabDeploymentService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.job.WholeBoxRetractionScopes;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestContext;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, and most of them need an active PrefabJobRuntime. Transactions are
 * CompoundTag records keyed by Id, and their Phase string is the state machine that every method
 * here reads or advances.
 */
public final class ConstructionManufacturingService {
    /**
     * Name of the compound inside the player's "PlayerPersisted" data that maps receipt strings to
     * true. Each receipt marks one item delivery that must never be repeated.
     */
    private static final String RECEIPTS = "GoeticConstructionReceipts";

    private ConstructionManufacturingService() {}

    /**
     * Fails with IllegalStateException rather than returning null. admissionWait catches that
     * exception and turns it into a wait reason.
     */
    private static PrefabJobRuntime runtime() {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) throw new IllegalStateException("Prefab runtime unavailable");
        return runtime;
    }

    /**
     * These five phases are final: no scan or lookup treats them as open. Any other phase, such as
     * CHECKING, RESERVED or REFUND_PENDING, counts as open.
     */
    public static boolean terminal(String phase) {
        return phase.equals("DELIVERED") || phase.equals("REFUNDED") || phase.equals("STOPPED_REVIEW")
                || phase.equals("CANCELLED") || phase.equals("CHECK_FAILED");
    }

    /**
     * Returns the first open transaction for this anchor in the player's current dimension, or
     * null. Anchors are compared as packed long positions, so one staff position can have at most
     * one open transaction that begin will accept.
     */
    public static CompoundTag pending(ServerPlayer player, BlockPos anchor) throws IOException {
        for (CompoundTag tx : new ConstructionTransactionStore(runtime().worldRoot()).all()) {
            if (!terminal(tx.m_128461_("Phase"))
                    && tx.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())
                    && tx.m_128454_("Anchor") == anchor.m_121878_()) return tx;
        }
        return null;
    }

    /** Once a second, reconciles open transactions whose actor is online in the transaction's dimension. */
    public static void tick(MinecraftServer server) {
        // Without a prefab runtime (its recovery failed) there are no transactions to reconcile.
        if (server == null || PrefabJobRuntime.active() == null) return;
        // The overworld game time is the clock, so this scan runs when that time is a multiple of
        // 20 ticks, about once per second.
        ServerLevel overworld = server.m_129783_();
        if (overworld == null || overworld.m_46467_() % 20L != 0L) return;
        try {
            for (CompoundTag tx : new ConstructionTransactionStore(runtime().worldRoot()).all()) {
                if (terminal(tx.m_128461_("Phase"))) continue;
                // Only actors who are online and standing in the transaction's dimension are
                // reconciled, because reconcile rejects any other player or dimension.
                ServerPlayer player = server.m_6846_().m_11259_(tx.m_128342_("Actor"));
                if (player == null || !tx.m_128461_("Dimension").equals(
                        player.m_9236_().m_46472_().m_135782_().toString())) continue;
                // A failure on one transaction is logged and the loop moves on, so one broken
                // record does not block the rest.
                try {
                    reconcile(player, tx);
                } catch (IOException failure) {
                    LoggerFactory.getLogger(ConstructionManufacturingService.class).warn(
                            "[PrefabConstruction] automatic reconciliation failed: tx={}",
                            tx.m_128342_("Id"), failure);
                }
            }
        } catch (IOException failure) {
            LoggerFactory.getLogger(ConstructionManufacturingService.class).warn(
                    "[PrefabConstruction] could not scan construction transactions", failure);
        }
    }

    /**
     * Reports the transformed bounds and, for each bill entry, how many items the nearby sources
     * can supply. If an open transaction already exists at this anchor, it advances that
     * transaction instead.
     */
    public static void inspect(ServerPlayer player, BlockPos anchor, BlockPos target, ItemStack blueprint) throws IOException {
        CompoundTag pending = pending(player, anchor);
        if (pending != null) {
            reconcile(player, pending);
            return;
        }
        PrefabJobRuntime runtime = runtime();
        ConstructionDesignStore.Design design = design(blueprint);
        StructureManifest manifest = new StructureBundleImporter(runtime.blobs()).load(design.constructionManifest());
        // Inspection always uses no rotation and no mirror, centred on the target, so the reported
        // box can differ from a rotated begin.
        BoundingBox bounds = StructureBounds.transformed(StructureTransform.centered(
                target, Rotation.NONE, Rotation.NONE, Mirror.NONE, manifest.size()));
        player.m_213846_(Component.m_237113_("Bounds: " + bounds.m_162395_() + "," + bounds.m_162396_() + "," + bounds.m_162398_()
                + " -> " + bounds.m_162399_() + "," + bounds.m_162400_() + "," + bounds.m_162401_()));
        // The plan's missing map holds shortfalls by bill key, and an absent key means nothing is
        // short.
        ConstructionInventorySources.Plan plan = ConstructionInventorySources.inspect(player, anchor, bounds, design.bill());
        player.m_213846_(Component.m_237110_("message.goeticlegacy.construction.requirements", target.m_123344_()));
        for (Map.Entry<String,Integer> cost : design.bill().totals().entrySet()) {
            // Example: a bill total of 64 with 10 missing prints "key: 54/64".
            int missing = plan.missing().getOrDefault(cost.getKey(), 0);
            player.m_213846_(Component.m_237113_(cost.getKey() + ": " + (cost.getValue() - missing) + "/" + cost.getValue()));
        }
        // The ready message appears only when no bill entry is short.
        if (plan.missing().isEmpty()) player.m_213846_(Component.m_237115_("message.goeticlegacy.construction.ready"));
    }

    /**
     * Rejects any other item type. The design is looked up by the ConstructionDesignId string
     * stored on the stack.
     */
    public static ConstructionDesignStore.Design design(ItemStack blueprint) throws IOException {
        if (!(blueprint.m_41720_() instanceof ConstructionBlueprintItem))
            throw new IOException("A special construction blueprint is required");
        return new ConstructionDesignStore(runtime().blobs())
                .get(blueprint.m_41784_().m_128461_("ConstructionDesignId"));
    }

    public static ItemStack inscribe(ServerPlayer player, ConstructionDesignStore.Design design) throws IOException {
        // Server policy must allow design capture, and container contents too when the design
        // includes them, before a fresh carrier id is chosen.
        PrefabServerPolicy.requireDesignCapture();
        PrefabServerPolicy.requireContainerContents(design.includesContents());
        return inscribe(player, design, UUID.randomUUID());
    }

    /**
     * Issues a construction blueprint item bound to blueprintId. Called again with the same id, it
     * reuses the existing registry record only while that record is still an unmaterialised
     * PENDING carrier for the same design.
     */
    public static ItemStack inscribe(ServerPlayer player, ConstructionDesignStore.Design design, UUID blueprintId)
            throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        long now = player.m_9236_().m_46467_();
        // Records or refreshes the player's design entry. A design in any state other than ACTIVE
        // is moved back to ACTIVE before issuing.
        ConstructionDesignRecord designRecord = registry.rememberDesign(
                player.m_20148_(), design.id(), design.name(), now);
        if (designRecord.state() != ConstructionDesignState.ACTIVE) {
            ConstructionDesignRecord active = designRecord.withState(ConstructionDesignState.ACTIVE, now);
            // updateDesign is a compare-and-set on the revision just read. If another writer
            // changed the design in between, it returns false and inscribing aborts.
            if (!registry.updateDesign(designRecord.revision(), active)) {
                throw new IOException("Construction design changed concurrently");
            }
            designRecord = active;
        }
        // New carriers start READY with the captured traits, the construction manifest and
        // revision 0, owned by this player.
        BlueprintRecord record = new BlueprintRecord(blueprintId, BlueprintLifecycle.READY,
                design.constructionManifest(), designRecord.displayName(), player.m_20148_(), null, 0L, null,
                BlueprintTraits.captured());
        BlueprintRecord existing = registry.get(blueprintId);
        // If no record exists, one is created together with its design binding. A false return
        // means the id was taken in the meantime.
        if (existing == null && !registry.createConstruction(record, design.id())) {
            throw new IOException("Construction carrier identity collision");
        }
        // A reused id must belong to this player, still be READY and point at the same manifest.
        // Otherwise it belongs to some other result.
        if (existing != null && (!player.m_20148_().equals(existing.ownerId())
                || existing.lifecycle() != BlueprintLifecycle.READY
                || !existing.structure().equals(design.constructionManifest()))) {
            throw new IOException("Construction carrier identity belongs to another result");
        }
        if (existing != null) {
            ConstructionCarrierRecord binding = registry.constructionCarrier(blueprintId);
            // A record at revision 0 with no carrier binding is given a PENDING binding to this
            // design. migrateConstruction guards the revision, so a record that moved on in the
            // meantime fails here.
            if (binding == null && existing.revision() == 0L) {
                // Checked before migrating: no unsettled transaction may already hold this carrier
                // id.
                ConstructionCarrierService.requireUnsettledFree(blueprintId);
                ConstructionCarrierRecord pending = new ConstructionCarrierRecord(
                        blueprintId, design.id(), ConstructionCarrierRecord.State.PENDING);
                if (!registry.migrateConstruction(existing.revision(), pending)) {
                    throw new IOException("Construction capture identity changed");
                }
                binding = pending;
            }
            // After any migration the binding must be PENDING and for this design, so a carrier
            // that has already been turned into a building cannot be inscribed again.
            if (binding == null || binding.state() != ConstructionCarrierRecord.State.PENDING
                    || !binding.designId().equals(design.id())) {
                throw new IOException("Construction capture identity already materialized or needs review");
            }
        }
        // History is recorded only on first creation, so repeated inscriptions of one id add one
        // entry.
        if (existing == null) BlueprintHistory.remember(player, blueprintId);
        ConstructionCarrierService.persistQualification(player.m_284548_(), blueprintId);
        // The stack carries the design id, the registry design id and revision, the carrier id and
        // the display name. design() and admissionWait later read ConstructionDesignId, and
        // getBlueprintId reads the carrier id.
        ItemStack output = new ItemStack(ModItems.CONSTRUCTION_BLUEPRINT.get());
        CompoundTag tag = output.m_41784_();
        tag.m_128359_("ConstructionDesignId", design.id());
        tag.m_128362_("ConstructionDesignRecordId", designRecord.designId());
        tag.m_128356_("ConstructionDesignRevision", designRecord.revision());
        tag.m_128362_("BlueprintId", blueprintId);
        tag.m_128359_("DesignName", designRecord.displayName());
        return output;
    }

    /** Only a recorded, unspent material carrier may produce its first physical blueprint. */
    private static BlueprintRecord ensureCarrier(ServerPlayer player, ItemStack blueprint,
            ConstructionDesignStore.Design design) throws IOException {
        // This writes into the passed stack's tag. begin passes the workbench's own design stack,
        // so the new id and name land on the item inside the staff.
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        CompoundTag tag = blueprint.m_41784_();
        UUID blueprintId = ConstructionBlueprintItem.getBlueprintId(blueprint);
        // The new record is created with design.name(), not a registry display name. It is also
        // qualified before the id is written to the stack, so a crash in between leaves a
        // registered carrier with no physical holder.
        if (blueprintId == null) {
            // A blueprint without an identity gets a freshly registered carrier.
            blueprintId = UUID.randomUUID();
            BlueprintRecord initial = new BlueprintRecord(blueprintId, BlueprintLifecycle.READY,
                    design.constructionManifest(), design.name(), player.m_20148_(), null, 0L, null,
                    BlueprintTraits.captured());
            if (!registry.createConstruction(initial, design.id())) {
                throw new IOException("Construction carrier identity collision");
            }
            ConstructionCarrierService.persistQualification(player.m_284548_(), blueprintId);
            tag.m_128362_("BlueprintId", blueprintId);
        }
        // The record is read again for both new and old ids, so a freshly created carrier goes
        // through the same checks below.
        BlueprintRecord record = registry.get(blueprintId);
        if (record == null) throw new IOException("Construction building identity is missing; review required");
        ConstructionCarrierRecord binding = ConstructionCarrierService.resolvePhysical(player, blueprint);
        // All four conditions must hold: a PENDING binding, the same design, a READY record and
        // the same manifest. Any other carrier has already been spent or changed.
        if (binding.state() != ConstructionCarrierRecord.State.PENDING
                || !binding.designId().equals(design.id())
                || record.lifecycle() != BlueprintLifecycle.READY
                || !record.structure().equals(design.constructionManifest())) {
            throw new IOException("Construction carrier is not awaiting its first material construction");
        }
        // The stack's shown name is brought in line with the registry record.
        tag.m_128359_("DesignName", record.displayName());
        return record;
    }

    /**
     * Convenience form with no rotation and no mirror.
     */
    public static UUID begin(ServerPlayer player, BlockPos anchor, BlockPos target, ItemStack blueprint, ItemStack staff) throws IOException {
        return begin(player, anchor, target, blueprint, staff, Rotation.NONE, Mirror.NONE);
    }

    /**
     * Checks the construction policy and freezes the player's current staff placement source
     * before delegating.
     */
    public static UUID begin(ServerPlayer player, BlockPos anchor, BlockPos target, ItemStack blueprint, ItemStack staff, Rotation rotation, Mirror mirror) throws IOException {
        PrefabServerPolicy.requireConstruction();
        return begin(player, anchor, target, blueprint, staff, rotation, mirror,
                StaffPrefabInteractionSource.freeze(player));
    }

    /**
     * Starts a construction and returns its transaction id. The admission path returns once the
     * record is enrolled for checking, while the direct path returns only after extraction and
     * submission.
     */
    public static UUID begin(ServerPlayer player, BlockPos anchor, BlockPos target, ItemStack blueprint, ItemStack staff,
                             Rotation rotation, Mirror mirror, StaffPrefabInteractionSource source) throws IOException {
        PrefabServerPolicy.requireConstruction();
        // The anchor must hold a placed staff owned by this player, and claim protection must
        // allow container access there.
        if (!(player.m_284548_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity workbench)
                || !player.m_20148_().equals(workbench.owner)
                || !PrefabClaimProtection.checkContainerAccess(player, player.m_284548_(), anchor).allowed()) {
            throw new IOException("Construction workbench is unavailable");
        }
        // The passed blueprint and staff are replaced by the stacks the workbench holds, so the
        // transaction is always built from the staff's contents.
        blueprint = workbench.design;
        staff = workbench.staff;
        // Only one open transaction per anchor; see pending.
        if (pending(player, anchor) != null) throw new IOException("This staff has an unsettled manufacturing transaction");
        // Both checks use squared distance: 64.0 keeps the player within 8 blocks of the anchor,
        // and 128 * 128 keeps the target within 128 blocks of it.
        if (anchor.m_123331_(player.m_20183_()) > 64.0 || anchor.m_123331_(target) > 128 * 128) {
            throw new IOException("Construction anchor/target is too far away");
        }
        PrefabJobRuntime runtime = runtime();
        ConstructionDesignStore.Design design = design(blueprint);
        // Freeze authority/capabilities before identity, scan, extraction, or durable reservation.
        PrefabServerPolicy.requirePlacement(source.placementPolicy());
        PrefabServerPolicy.requireContainerContents(design.includesContents());
        // ensureCarrier may write a new BlueprintId into the workbench stack, so the staff is
        // marked changed and a full save is forced right after.
        BlueprintRecord carrier = ensureCarrier(player, blueprint, design);
        ConstructionCarrierService.requireUnsettledFree(carrier.blueprintId());
        workbench.changed();
        // If the save does not report success, the newly bound carrier id may not survive a crash,
        // so nothing further is reserved.
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Construction key was not durably bound");
        }
        if (!design.bill().valid())
            throw new IOException("Unsupported construction content: " + design.bill().unsupported());
        StructureManifest manifest = new StructureBundleImporter(runtime.blobs()).load(design.constructionManifest());
        // The second rotation argument is always NONE here, and submit and reserveChecked pass the
        // same value, so all three build the same transform.
        StructureTransform transform = StructureTransform.centered(target, rotation, Rotation.NONE, mirror, manifest.size());
        BoundingBox bounds = StructureBounds.transformed(transform);
        // A box that contains the anchor would place blocks over the staff that holds the
        // transaction's carrier.
        if (bounds.m_71051_(anchor)) throw new IOException("Construction would overwrite its staff");
        // Policies needing full-box protection take the admission path, which builds a version 3
        // record that waits in CHECKING. Other policies are preflighted now and reserved right
        // away.
        boolean admission = source.placementPolicy().requiresFullBoxProtection();
        if (admission && source.executionProfile().blockOrder() != BlockPlacementOrder.CHUNK) {
            // The admission allowlist is deliberately finite; other orders fail closed.
            throw new IOException("Construction admission currently requires chunk execution order");
        }
        if (admission) PrefabDeploymentService.validateConstructionBounds(player, transform);
        else PrefabDeploymentService.preflightConstruction(player, manifest, transform, runtime.blobs(),
                source.placementPolicy());
        // When player.m_7500_() holds the cost is 0. Otherwise the size-based cost is capped for
        // this player, and the cap result is what gets frozen in the record.
        int soulCost = player.m_7500_()
                ? 0
                : PrefabStructureDeployer.capSoulCost(player,
                PrefabStructureDeployer.calculateSoulCost(manifest.size()));
        // Only a check here: energy is settled later through the SoulSettlement in the deploy
        // request.
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            throw new IOException("Not enough soul energy: requires " + soulCost);
        }
        // Every field written below is frozen intent. reserve, reserveChecked and submit compare
        // against it or rebuild the request from it, never from the live workbench.
        ConstructionTransactionStore store = new ConstructionTransactionStore(runtime.worldRoot());
        CompoundTag tx = new CompoundTag();
        UUID id = UUID.randomUUID();
        // Version 3 marks admission records and version 2 direct ones. Lower versions change how
        // submit, reconcile and frozenPlacementPolicy behave.
        tx.m_128405_("Version", admission ? 3 : 2);
        tx.m_128362_("Id", id); tx.m_128362_("Actor", player.m_20148_());
        tx.m_128362_("Blueprint", carrier.blueprintId());
        tx.m_128356_("BlueprintRevision", carrier.revision());
        tx.m_128359_("Design", design.id());
        tx.m_128356_("Anchor", anchor.m_121878_()); tx.m_128356_("Target", target.m_121878_());
        tx.m_128359_("Rotation", rotation.name()); tx.m_128359_("Mirror", mirror.name());
        tx.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tx.m_128405_("Interval", source.executionProfile().processInterval());
        tx.m_128350_("Multiplier", source.executionProfile().blockMultiplier());
        tx.m_128379_("Effects", source.executionProfile().effectsEnabled());
        tx.m_128359_("PlacementPolicy", source.placementPolicy().name());
        // The settlement is recorded in the transaction before any extraction.
        tx.m_128405_("SoulCost", soulCost);
        // Admission records also freeze the manifest blob id, which admissionWait and submit match
        // against the registry record.
        if (admission) {
            tx.m_128359_("Manifest", design.constructionManifest().blobId());
            tx.m_128405_("AdmissionVersion", 1);
            tx.m_128405_("AdmissionTaskCount", WholeBoxRetractionScopes.taskCount(bounds));
            tx.m_128379_("AdmissionComplete", false);
            tx.m_128359_("Phase", "CHECKING");
            // The wait check runs before anything is saved, so a begin that cannot proceed yet
            // leaves no record behind.
            String wait = admissionWait(player, tx);
            if (!wait.isEmpty()) throw new IOException(wait);
            runtime.constructionAdmission().prepare(tx);
            // The record is saved before the id is enrolled, so a durable CHECKING record exists
            // for every enrolled id.
            store.save(tx);
            runtime.constructionAdmission().enroll(id);
            BlueprintHistory.remember(player, carrier.blueprintId());
            return id;
        }
        // The direct path scans for materials right away and fails at once if anything is short,
        // without writing a record.
        ConstructionInventorySources.Plan plan = ConstructionInventorySources.inspect(player, anchor, bounds, design.bill());
        if (!plan.missing().isEmpty())
            throw new IOException("Missing materials: " + plan.missing());
        reserve(player, tx, plan, store);
        BlueprintHistory.remember(player, carrier.blueprintId());
        return id;
    }

    /**
     * Turns the plan into debit entries, extracts them and submits. The first durable save here is
     * the EXTRACTING record, so a crash at any later point leaves a phase that reconcile can
     * resume.
     */
    private static void reserve(ServerPlayer player, CompoundTag tx,
            ConstructionInventorySources.Plan plan, ConstructionTransactionStore store)
            throws IOException {
        UUID id = tx.m_128342_("Id");
        // Each debit keeps the slot's position and index, the stack before extraction and a copy
        // sized to the taken count. Refunds later give back exactly the Taken stacks.
        ListTag debits = new ListTag();
        for (ConstructionInventorySources.Slot slot : plan.slots()) {
            CompoundTag debit = new CompoundTag();
            debit.m_128356_("Position", slot.position().m_121878_());
            debit.m_128405_("Slot", slot.slot()); debit.m_128365_("Before", slot.before().m_41739_(new CompoundTag()));
            ItemStack take = slot.before().m_41777_(); take.m_41764_(slot.count());
            debit.m_128365_("Taken", take.m_41739_(new CompoundTag())); debits.add(debit);
        }
        // Runs after the debit snapshot is built and before anything is written, so a source that
        // changed since inspection can stop the reservation first.
        ConstructionInventorySources.validatePlan(player, plan);
        // For admission records, the stored copy must still be CHECKING and equal to this tx.
        // reserveChecked has already set AdmissionComplete to true on its in-memory tx, so the
        // expected copy resets it to false and both sides drop Error.
        if (tx.m_128451_("Version") == 3) {
            String wait = admissionWait(player, tx);
            if (!wait.isEmpty()) throw new IOException(wait);
            CompoundTag current = store.load(id);
            CompoundTag expected = tx.m_6426_(); expected.m_128379_("AdmissionComplete", false); expected.m_128473_("Error");
            if (current == null || !"CHECKING".equals(current.m_128461_("Phase"))) {
                throw new IOException("Manufacturing check was cancelled before extraction");
            }
            current.m_128473_("Error");
            if (!current.equals(expected)) {
                throw new IOException("Manufacturing intent changed before extraction");
            }
        }
        // EXTRACTING is saved with its debits before any item is removed, so a crash
        // mid-extraction leaves a record listing what may have been taken.
        tx.m_128365_("Debits", debits); tx.m_128359_("Phase", "EXTRACTING"); store.save(tx);
        try {
            for (ConstructionInventorySources.Slot slot : plan.slots())
                ConstructionInventorySources.extract(player, slot);
            // A forced save must succeed before RESERVED is recorded, so RESERVED means the
            // removals are on disk.
            if (!player.m_20194_().m_195514_(false, true, true))
                throw new IOException("World save did not complete");
            tx.m_128359_("Phase", "RESERVED"); store.save(tx);
        } catch (Exception failure) {
            tx.m_128359_("Phase", "REVIEW_REQUIRED");
            tx.m_128359_("Error", failure.toString()); store.save(tx);
            throw new IOException("Material extraction needs review; retained transaction " + id, failure);
        }
        // Submission runs only once RESERVED is saved.
        submit(player, tx, store);
    }

    /** Empty when admission may proceed; otherwise the reason to wait. */
    static String admissionWait(ServerPlayer player, CompoundTag tx) {
        // The checks run in order and the first failure supplies the reason. Example: a player 10
        // blocks from the staff, with the right dimension and policies, gets "Return to the
        // construction staff".
        if (player == null) return "Operation player is offline";
        if (!tx.m_128342_("Actor").equals(player.m_20148_())
                || !tx.m_128461_("Dimension").equals(player.m_284548_().m_46472_().m_135782_().toString())) {
            return "Return to the construction dimension";
        }
        // Policy checks use the frozen placement policy and the design's contents flag. A missing
        // runtime or design also ends up as a wait reason here instead of an exception.
        try {
            PrefabServerPolicy.requireConstruction();
            PrefabServerPolicy.requirePlacement(frozenPlacementPolicy(tx));
            PrefabServerPolicy.requireContainerContents(new ConstructionDesignStore(runtime().blobs())
                    .get(tx.m_128461_("Design")).includesContents());
        } catch (IllegalStateException | IOException disabled) {
            return disabled.getMessage();
        }
        BlockPos anchor = BlockPos.m_122022_(tx.m_128454_("Anchor"));
        // Squared distance 64.0, so within 8 blocks of the anchor.
        if (anchor.m_123331_(player.m_20183_()) > 64.0) return "Return to the construction staff";
        // The staff must still be at the anchor, owned by the actor, and holding a construction
        // blueprint whose carrier id and design id match the record.
        if (!player.m_284548_().m_46805_(anchor)
                || !(player.m_284548_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity staff)
                || !player.m_20148_().equals(staff.owner)
                || !(staff.design.m_41720_() instanceof ConstructionBlueprintItem)
                || !tx.m_128342_("Blueprint").equals(ConstructionBlueprintItem.getBlueprintId(staff.design))
                || !tx.m_128461_("Design").equals(staff.design.m_41784_().m_128461_("ConstructionDesignId"))) {
            return "The original construction carrier must remain in the staff";
        }
        // The player must still be allowed to interact at the anchor and must pass claim container
        // access there.
        if (!player.m_284548_().m_7966_(player, anchor)
                || !PrefabClaimProtection.checkContainerAccess(player, player.m_284548_(), anchor).allowed()) {
            return "Construction staff is no longer accessible";
        }
        // The registry record must be READY, at the frozen revision and on the frozen manifest, or
        // the checked intent no longer describes this carrier.
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(tx.m_128342_("Blueprint"));
        if (record == null || record.lifecycle() != BlueprintLifecycle.READY
                || record.revision() != tx.m_128454_("BlueprintRevision")
                || !record.structure().equals(new StructureRef.Manifest(tx.m_128461_("Manifest")))) {
            return "Construction carrier changed from the checked intent";
        }
        return "";
    }

    /** Revalidates frozen intent and reserves under the admission authority. */
    static boolean reserveChecked(ServerPlayer player, CompoundTag checked) throws IOException {
        // Returns true once nothing is left to wait for: the record is gone, it is no longer
        // CHECKING, or it has been reserved. Returns false after saving a wait reason. Throws when
        // the stored intent differs from what was checked.
        ConstructionTransactionStore store = new ConstructionTransactionStore(runtime().worldRoot());
        CompoundTag tx = store.load(checked.m_128342_("Id"));
        // A missing record, or one that has left CHECKING (for example CANCELLED), counts as
        // handled.
        if (tx == null || !"CHECKING".equals(tx.m_128461_("Phase"))) return true;
        // Error is the only field allowed to differ between the checked copy and the stored copy,
        // because wait reasons are written into it.
        CompoundTag expected = checked.m_6426_(), actual = tx.m_6426_();
        expected.m_128473_("Error"); actual.m_128473_("Error");
        if (!expected.equals(actual)) {
            throw new IOException("Manufacturing intent changed during checking");
        }
        String wait = admissionWait(player, tx);
        if (!wait.isEmpty()) return saveCheckingWait(store, tx, wait);
        ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime().blobs()).get(tx.m_128461_("Design"));
        // The design is loaded again, and both its bill support and its manifest id must still
        // match the frozen record.
        if (!design.bill().valid()) throw new IOException("Manufacturing material bill is no longer supported");
        if (!design.constructionManifest().blobId().equals(tx.m_128461_("Manifest"))) {
            throw new IOException("Manufacturing design differs from frozen manifest");
        }
        StructureManifest manifest = new StructureBundleImporter(runtime().blobs()).load(design.constructionManifest());
        // The transform is rebuilt from the frozen target, rotation and mirror, not from the
        // player's current staff.
        StructureTransform transform = StructureTransform.centered(BlockPos.m_122022_(tx.m_128454_("Target")),
                Rotation.valueOf(tx.m_128461_("Rotation")), Rotation.NONE,
                Mirror.valueOf(tx.m_128461_("Mirror")), manifest.size());
        PrefabDeploymentService.validateConstructionBounds(player, transform);
        // The frozen cost is used and not recalculated.
        int soulCost = tx.m_128451_("SoulCost");
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            // A soul shortfall is recorded but not returned yet, so the material scan still runs.
            // If materials are also short, their reason replaces the soul one.
            wait = "Not enough soul energy: requires " + soulCost;
        }
        ConstructionInventorySources.Plan plan = ConstructionInventorySources.inspect(
                player, BlockPos.m_122022_(tx.m_128454_("Anchor")), StructureBounds.transformed(transform), design.bill());
        // Example: with both soul energy and materials short, the saved reason is "Missing
        // materials: ...".
        if (!plan.missing().isEmpty()) wait = "Missing materials: " + plan.missing();
        if (!wait.isEmpty()) return saveCheckingWait(store, tx, wait);
        // Clearing Error and setting AdmissionComplete here match the expected copy that reserve
        // builds against the stored record.
        tx.m_128473_("Error");
        tx.m_128379_("AdmissionComplete", true);
        reserve(player, tx, plan, store);
        return true;
    }

    /**
     * Writes reason into the stored record's Error and returns false, meaning still waiting.
     * Returns true without writing if the record has gone or left CHECKING.
     */
    private static boolean saveCheckingWait(ConstructionTransactionStore store,
            CompoundTag checked, String reason) throws IOException {
        CompoundTag current = store.load(checked.m_128342_("Id"));
        if (current == null || !"CHECKING".equals(current.m_128461_("Phase"))) return true;
        CompoundTag expected = checked.m_6426_(), actual = current.m_6426_();
        expected.m_128473_("Error"); actual.m_128473_("Error");
        if (!expected.equals(actual)) throw new IOException("Manufacturing intent changed before waiting");
        // The reason is written to the freshly loaded copy, not to checked, so no other field in
        // the stored record changes.
        current.m_128359_("Error", reason); store.save(current);
        return false;
    }

    /**
     * Returns false for anything that is not a version 3 record in CHECKING, so later phases
     * cannot be cancelled here. Only the actor, in the record's dimension, may cancel.
     */
    public static boolean cancelChecking(ServerPlayer player, UUID id) throws IOException {
        ConstructionTransactionStore store = new ConstructionTransactionStore(runtime().worldRoot());
        CompoundTag tx = store.load(id);
        if (tx == null || tx.m_128451_("Version") != 3
                || !"CHECKING".equals(tx.m_128461_("Phase"))) return false;
        if (!player.m_20148_().equals(tx.m_128342_("Actor"))
                || !player.m_284548_().m_46472_().m_135782_().toString().equals(tx.m_128461_("Dimension"))) {
            throw new IOException("Construction cancellation actor or dimension mismatch");
        }
        // No items or soul energy have been taken in CHECKING, so cancelling only closes the
        // record and drops it from admission.
        tx.m_128359_("Phase", "CANCELLED");
        tx.m_128473_("Error");
        store.save(tx);
        runtime().constructionAdmission().forget(id);
        return true;
    }

    /**
     * Builds the deploy request entirely from the frozen record. On success the phase becomes
     * SUBMITTED. On failure it becomes SUBMITTED if the dispatcher left an operation under this
     * key, and REFUND_PENDING otherwise.
     */
    private static void submit(ServerPlayer player, CompoundTag tx, ConstructionTransactionStore store) throws IOException {
        PrefabJobRuntime runtime = runtime();
        UUID id = tx.m_128342_("Id");
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(tx.m_128342_("Blueprint"));
        if (record == null) throw new IOException("Reserved construction output record missing");
        // Admission records must still match their frozen revision and manifest. Direct records
        // take whatever revision the registry now holds.
        if (tx.m_128451_("Version") == 3 && (record.revision() != tx.m_128454_("BlueprintRevision")
                || !record.structure().equals(new StructureRef.Manifest(tx.m_128461_("Manifest"))))) {
            throw new IOException("Reserved construction carrier changed from frozen intent");
        }
        try {
            PrefabRequestContext context = new PrefabRequestContext(id, player.m_20148_(),
                    player.m_9236_().m_46472_().m_135782_(), ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_staff"));
            new PrefabRequestDispatcher(runtime)
                    .submitReservedConstruction(player, new DeployRequest(
                    context, record.blueprintId(), tx.m_128451_("Version") == 3 ? tx.m_128454_("BlueprintRevision") : record.revision(), BlockPos.m_122022_(tx.m_128454_("Target")),
                    tx.m_128441_("Rotation") ? Rotation.valueOf(tx.m_128461_("Rotation")) : Rotation.NONE, Rotation.NONE,
                    tx.m_128441_("Mirror") ? Mirror.valueOf(tx.m_128461_("Mirror")) : Mirror.NONE,
                    frozenPlacementPolicy(tx),
                    new JobExecutionProfile(tx.m_128451_("Interval"), tx.m_128457_("Multiplier"), tx.m_128471_("Effects")),
                    new SoulSettlement(id, tx.m_128451_("Version") >= 2 ? -tx.m_128451_("SoulCost") : 0), false,
                    PrefabVisualTier.forRarity(PrefabRarity.fromStringOrDefault(
                            new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design")).rarity(),
                            PrefabRarity.COMMON)),
                    tx.m_128451_("Version") >= 2 && tx.m_128471_("Effects")
                            ? "prefab_default" : tx.m_128451_("Version") >= 2
                            ? "silent" : "construction", "construction/" + id));
            // The operation key "construction/" + id set above is what operation() searches for.
            tx.m_128359_("Phase", "SUBMITTED"); store.save(tx);
        } catch (Exception failure) {
            boolean admitted = operation(tx) != null;
            // A live/recovered operation owns reserved settlement; otherwise reservations refund.
            tx.m_128359_("Phase", admitted ? "SUBMITTED" : "REFUND_PENDING");
            tx.m_128359_("Error", failure.toString()); store.save(tx);
            throw new IOException("Construction submission: " + failure.getMessage(), failure);
        }
    }

    /**
     * Linear search over all runtime operations for this transaction's key; null when none is
     * found.
     */
    private static DeploymentOperationRecord operation(CompoundTag tx) {
        String key = "construction/" + tx.m_128342_("Id");
        return runtime().operations().all().stream().filter(o -> o.operationKey().equals(key)).findFirst().orElse(null);
    }

    /**
     * Records below version 2 did not freeze a policy, so they fall back to CHECK_THEN_OVERWRITE.
     */
    static BlockPlacementPolicy frozenPlacementPolicy(CompoundTag tx) {
        return tx.m_128451_("Version") >= 2 ? BlockPlacementPolicy.valueOf(tx.m_128461_("PlacementPolicy"))
                : BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
    }

    /**
     * Advances without the closing chat status line.
     */
    public static void reconcile(ServerPlayer player, CompoundTag tx) throws IOException {
        reconcile(player, tx, false);
    }

    /**
     * Same as reconcile, but also tells the player the resulting phase.
     */
    public static void reconcileAndClaim(ServerPlayer player, CompoundTag tx) throws IOException {
        reconcile(player, tx, true);
    }

    /**
     * The phase checks below are sequential ifs on the same tx, so one call can advance several
     * steps. Example: RESERVED with no operation submits to SUBMITTED, and if the operation has
     * already finished, that same call can move on to delivery.
     */
    private static void reconcile(ServerPlayer player, CompoundTag tx, boolean allowInventoryRecovery)
            throws IOException {
        if (!tx.m_128342_("Actor").equals(player.m_20148_())) throw new IOException("This transaction belongs to another player");
        if (!tx.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            throw new IOException("Return to the construction dimension");
        }
        PrefabJobRuntime runtime = runtime();
        ConstructionTransactionStore store = new ConstructionTransactionStore(runtime.worldRoot());
        // A CHECKING admission record is only re-enrolled, because its next step belongs to the
        // admission authority.
        if (tx.m_128451_("Version") == 3 && tx.m_128461_("Phase").equals("CHECKING")) {
            runtime.constructionAdmission().enroll(tx.m_128342_("Id"));
            return;
        }
        if (tx.m_128461_("Phase").equals("EXTRACTING")) {
            // An interrupted extraction gets whatever phase ConstructionRecovery returns for
            // EXTRACTING with no operation.
            tx.m_128359_("Phase", ConstructionRecovery.reconcile("EXTRACTING", null));
            store.save(tx);
        }
        if (tx.m_128461_("Phase").equals("RESERVED")) {
            // A RESERVED record that already has an operation was submitted before any crash, so
            // only the phase is written. Otherwise submission is retried.
            if (operation(tx) == null) submit(player, tx, store);
            else { tx.m_128359_("Phase", "SUBMITTED"); store.save(tx); }
        }
        if (tx.m_128461_("Phase").equals("SUBMITTED")) {
            DeploymentOperationRecord op = operation(tx);
            // The operation's own phase, or null if none exists, decides the next phase. The
            // record is saved only when that phase changes.
            String next = ConstructionRecovery.reconcile("SUBMITTED", op == null ? null : op.phase());
            if (!next.equals("SUBMITTED")) { tx.m_128359_("Phase", next); store.save(tx); }
        }
        if (tx.m_128461_("Phase").equals("COMPLETED") || tx.m_128461_("Phase").equals("DELIVERY_PENDING")) {
            // Version 2 and up deliver by confirming the carrier and turning the staff's item into
            // the prefab blueprint. convertCarrierInPlace's result is ignored, so DELIVERED is
            // saved even when the staff no longer holds the carrier.
            if (tx.m_128451_("Version") >= 2) {
                ConstructionCarrierService.confirmDelivered(player, tx);
                convertCarrierInPlace(player, tx);
                tx.m_128359_("Phase", "DELIVERED");
                store.save(tx);
                return;
            }
            // Older records deliver a new item instead, guarded by the receipt "<id>/output".
            String receipt = tx.m_128342_("Id") + "/output"; ItemStack output = ItemStack.f_41583_;
            // The output is built only while the receipt is absent. Once it exists, giveOnce gets
            // an empty stack and only checks that the receipt is on disk.
            if (!player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(RECEIPTS).m_128471_(receipt)) {
                BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(tx.m_128342_("Blueprint"));
                if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED) throw new IOException("Completed output is not DEPLOYED");
                output = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
                BlueprintItemProjection.apply(output, record, runtime.blobs().get(
                        new StructureRef.Blob(((StructureRef.Manifest) record.structure()).blobId())));
                ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design"));
                PrefabBlueprintItem.setPrefabRarity(output, PrefabRarity.fromStringOrDefault(
                        design.rarity(), PrefabRarity.COMMON));
            }
            // If the inventory is full, giveOnce returns false and the record stays in its phase
            // for a later retry.
            if (giveOnce(player, receipt, output)) { tx.m_128359_("Phase", "DELIVERED"); store.save(tx); }
        }
        if (tx.m_128461_("Phase").equals("REFUND_PENDING")) {
            // Type 10 selects compound entries, the debits that reserve wrote.
            ListTag debits = tx.m_128437_("Debits", 10);
            // Each debit has its own receipt "<id>/refund/<i>", so a partial refund resumes at the
            // first undelivered index without repeating the earlier ones.
            for (int i = 0; i < debits.size(); i++)
                if (!giveOnce(player, tx.m_128342_("Id") + "/refund/" + i, ItemStack.m_41712_(debits.m_128728_(i).m_128469_("Taken")))) return;
            tx.m_128359_("Phase", "REFUNDED"); store.save(tx);
        }
        // Reports the phase as it stands, even when nothing advanced.
        if (allowInventoryRecovery) player.m_213846_(
                Component.m_237113_("Construction " + tx.m_128342_("Id") + ": " + tx.m_128461_("Phase")));
    }

    /** Replaces the staff's construction carrier with its deployed prefab blueprint once the registry confirms deployment. */
    private static boolean convertCarrierInPlace(ServerPlayer player, CompoundTag tx) throws IOException {
        // Returns false without changing anything when the staff is missing, owned by someone
        // else, holding another carrier, or the record is not DEPLOYED on a manifest.
        BlockPos anchor = BlockPos.m_122022_(tx.m_128454_("Anchor"));
        if (!(player.m_284548_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity staff)) {
            return false;
        }
        if (!tx.m_128342_("Actor").equals(staff.owner)) return false;
        UUID blueprintId = tx.m_128342_("Blueprint");
        // A prefab blueprint with the same stable id means the conversion has already happened, so
        // repeated calls succeed.
        if (staff.design.m_41720_() instanceof PrefabBlueprintItem
                && blueprintId.equals(PrefabBlueprintItem.getStableBlueprintId(staff.design))) {
            return true;
        }
        if (!(staff.design.m_41720_() instanceof ConstructionBlueprintItem)
                || !blueprintId.equals(ConstructionBlueprintItem.getBlueprintId(staff.design))) {
            return false;
        }
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(blueprintId);
        if (record == null || record.lifecycle() != BlueprintLifecycle.DEPLOYED
                || !(record.structure() instanceof StructureRef.Manifest)) return false;
        // The replacement is built the same way as the version 1 delivered item: the record's
        // manifest projection plus the design's rarity, defaulting to COMMON.
        ItemStack output = ordinaryOutput(record, tx.m_128461_("Design"));
        staff.design = output;
        staff.changed();
        // The swapped item must be saved before the caller records DELIVERED; otherwise the caller
        // gets an exception and the record keeps its phase.
        if (!player.m_20194_().m_195514_(false, true, true)) {
            throw new IOException("Converted construction carrier was not durably saved");
        }
        return true;
    }

    /**
     * Assumes the record's structure is a Manifest reference; the only caller checks that first.
     */
    private static ItemStack ordinaryOutput(BlueprintRecord record, String designId) throws IOException {
        PrefabJobRuntime runtime = runtime();
        ItemStack output = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        BlueprintItemProjection.apply(output, record, runtime.blobs().get(
                new StructureRef.Blob(((StructureRef.Manifest) record.structure()).blobId())));
        ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs()).get(designId);
        PrefabBlueprintItem.setPrefabRarity(output, PrefabRarity.fromStringOrDefault(
                design.rarity(), PrefabRarity.COMMON));
        return output;
    }

    /**
     * Delivers at most once per receipt string. Returns false only for a full inventory, and
     * returns true only after the receipt is seen in the saved player file.
     */
    private static boolean giveOnce(ServerPlayer player, String receipt, ItemStack stack) throws IOException {
        String persistedKey = "PlayerPersisted";
        CompoundTag persisted = player.getPersistentData().m_128469_(persistedKey);
        CompoundTag receipts = persisted.m_128469_(RECEIPTS);
        // An already-recorded receipt skips insertion entirely, which is why an empty stack is
        // allowed only in that case.
        if (!receipts.m_128471_(receipt)) {
            if (stack.m_41619_()) throw new IOException("Cannot deliver an empty construction receipt");
            // Only a wholly free slot is used, and stacks are never merged. A negative result
            // means no free slot.
            int slot = player.m_150109_().m_36062_();
            if (slot < 0) {
                player.m_213846_(Component.m_237115_("message.goeticlegacy.construction.inventory_full"));
                return false;
            }
            // A copy is inserted and the receipt is set right after, both in memory. Disk
            // durability is checked below.
            player.m_150109_().m_6836_(slot, stack.m_41777_());
            receipts.m_128379_(receipt, true); persisted.m_128365_(RECEIPTS, receipts);
            player.getPersistentData().m_128365_(persistedKey, persisted);
            player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
        }
        // Saves all players, then reads this player's data file back from disk; the receipt must
        // appear under ForgeData, PlayerPersisted and RECEIPTS.
        player.m_20194_().m_6846_().m_11302_();
        Path file = player.m_20194_().m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
        CompoundTag saved = NbtIo.m_128937_(file.toFile());
        // If the file or flag is missing, the exception leaves the transaction's phase unchanged,
        // so a later reconcile retries. The in-memory receipt then stops the item from being given
        // twice.
        if (saved == null || !saved.m_128469_("ForgeData").m_128469_(persistedKey)
                .m_128469_(RECEIPTS).m_128471_(receipt)) {
            throw new IOException("Player receipt was not persisted; transaction remains pending");
        }
        return true;
    }
}
