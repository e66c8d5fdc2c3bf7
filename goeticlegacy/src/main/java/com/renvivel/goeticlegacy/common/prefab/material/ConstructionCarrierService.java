/*
 * Keeps, for each building identity, a construction qualification binding in the blueprint
 * registry: MATERIALIZED once material construction has committed, PENDING while it is awaited, or
 * REVIEW when the evidence cannot be reconciled. After a restart, recovery rebuilds these bindings
 * by matching construction journal entries from the active job runtime against stored deployment
 * operations, and can attach the missing deployment to the building record. When no binding exists
 * yet, a physical key item yields one by migration. Deploy requests are gated on the binding, and
 * materialized construction keys are turned into prefab blueprint items. Registry writes are
 * checked against the building's revision or previous binding and fail with IOException when those
 * have changed.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionCarrierRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabKeyAccess;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.request.ReservedConstructionAdmission;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ConstructionCarrierService {
    private ConstructionCarrierService() {}

    /**
     * Turns a missing active runtime into an IOException so callers handle it like any other
     * qualification failure.
     */
    private static PrefabJobRuntime runtime() throws IOException {
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) throw new IOException("Prefab runtime unavailable");
        return runtime;
    }

    /**
     * A null operation counts as unsuccessful, so callers can pass a lookup that found nothing.
     * Only the two completed phases qualify.
     */
    private static boolean success(DeploymentOperationRecord op) {
        return op != null && (op.phase() == DeploymentOperationPhase.COMPLETED
            || op.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS);
    }

    public static void persistQualification(ServerLevel level, UUID id) throws IOException {
        BlueprintRegistrySavedData.get(level).saveConstructionQualification(level, id);
    }

    /**
     * Returns null for operations whose key lacks the construction prefix. For construction
     * operations it returns the journal entry only after checking that the journal matches the
     * committed operation, that the frozen design's manifest equals the operation's manifest, and
     * that debits were recorded; any mismatch throws.
     */
    public static CompoundTag journal(PrefabJobRuntime runtime, DeploymentOperationRecord op)
            throws IOException {
        if (!op.operationKey().startsWith("construction/")) return null;
        // The journal entry is stored under the operation's settlement id, not its operation id.
        CompoundTag tx = new ConstructionTransactionStore(runtime.worldRoot()).load(op.soulSettlement().settlementId());
        if (!ReservedConstructionAdmission.matchesCommittedOperation(tx, op)) {
            throw new IOException("Construction operation differs from its reserved-material journal");
        }
        ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design"));
        if (!design.constructionManifest().equals(op.manifest())) {
            throw new IOException("Construction operation differs from its frozen design");
        }
        // Creative materials only excuse missing debits when the soul cost is zero. For example,
        // CreativeMaterials set with SoulCost 5 is not creative, so empty debits against a
        // non-empty bill throw.
        boolean creativeMaterials = tx.m_128471_("CreativeMaterials") && tx.m_128451_("SoulCost") == 0;
        if (tx.m_128437_("Debits", 10).isEmpty() && !design.bill().requirements().isEmpty() && !creativeMaterials) {
            throw new IOException("Construction operation lacks its material debits");
        }
        return tx;
    }

    /**
     * Rebuilds each building's binding from the retained journal. Buildings that are absent from
     * the registry, or already in REVIEW, are skipped. A failure on one building turns that
     * building's binding into REVIEW, while a failed registry write aborts the whole pass.
     */
    public static void recoverKnown(PrefabJobRuntime runtime, ServerLevel level) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        // Insertion order keeps each building's entries in store order. A later successful entry
        // replaces both the proof and the completed operation chosen by an earlier one.
        LinkedHashMap<UUID, List<CompoundTag>> grouped = new LinkedHashMap<>();
        for (CompoundTag tx : new ConstructionTransactionStore(runtime.worldRoot()).all()) {
            // Group journal entries by the building they target.
            if (tx.m_128403_("Blueprint")) {
                grouped.computeIfAbsent(tx.m_128342_("Blueprint"), ignored -> new ArrayList<>()).add(tx);
            }
        }
        // Keyed by settlement id, which journal entries carry as their Id. If two operations share
        // an id, the last one listed wins.
        HashMap<UUID, DeploymentOperationRecord> operations = new HashMap<>();
        for (DeploymentOperationRecord op : runtime.operations().all()) {
            operations.put(op.soulSettlement().settlementId(), op);
        }
        for (var entry : grouped.entrySet()) {
            BlueprintRecord record = registry.get(entry.getKey());
            if (record == null) continue;
            ConstructionCarrierRecord previous = registry.constructionCarrier(record.blueprintId());
            if (previous != null && previous.state() == ConstructionCarrierRecord.State.REVIEW) continue;
            // Seeding the proof with an existing materialized binding makes a later successful
            // entry with a different design raise a conflict.
            ConstructionCarrierRecord proof = previous != null
                && previous.state() == ConstructionCarrierRecord.State.MATERIALIZED ? previous : null;
            DeploymentOperationRecord completed = null;
            try {
                // Collects the Ids accounted for in the first pass so the second pass does not
                // treat them as unsettled.
                HashSet<UUID> successful = new HashSet<>();
                for (CompoundTag tx : entry.getValue()) {
                    DeploymentOperationRecord op = operations.get(tx.m_128342_("Id"));
                    // A materialized binding must never be replaced by a
                    // terminal journal whose design is absent or malformed.
                    if (previous != null
                        && previous.state() == ConstructionCarrierRecord.State.MATERIALIZED
                        && Set.of("COMPLETED", "DELIVERY_PENDING", "DELIVERED").contains(tx.m_128461_("Phase"))) {
                        // Terminal records of a materialized design must still
                        // match its binding and committed operation.
                        if (!tx.m_128461_("Design").matches("[a-f0-9]{64}")
                            || (!previous.designId().isEmpty() && !previous.designId().equals(tx.m_128461_("Design")))
                            || (op != null && (!success(op) || !ReservedConstructionAdmission
                                .matchesCommittedOperation(tx, op)))) {
                            // This throw, like every throw in the try block, ends in the catch
                            // below and leaves the building in REVIEW.
                            throw new IOException("Settled history contradicts construction qualification");
                        }
                        successful.add(tx.m_128342_("Id"));
                        continue;
                    }
                    // A failure inside the journal check also ends in REVIEW rather than a skip.
                    if (!success(op) || journal(runtime, op) == null) continue;
                    ConstructionCarrierRecord candidate = new ConstructionCarrierRecord(record.blueprintId(),
                        tx.m_128461_("Design"), ConstructionCarrierRecord.State.MATERIALIZED);
                    // An empty design id on the proof, as left by migrated bindings, accepts any
                    // design.
                    if (proof != null && !proof.designId().isEmpty()
                        && !proof.designId().equals(candidate.designId())) {
                        throw new IOException("Conflicting construction designs");
                    }
                    proof = candidate;
                    completed = op;
                    successful.add(tx.m_128342_("Id"));
                }
                // The second pass considers only unsettled entries: those neither terminal-failed
                // nor counted as successful in the first pass.
                for (CompoundTag tx : entry.getValue()) {
                    if (Set.of("CANCELLED", "CHECK_FAILED", "REFUNDED").contains(tx.m_128461_("Phase"))
                        || successful.contains(tx.m_128342_("Id"))) continue;
                    // Once material construction is proven, any leftover unsettled entry is a
                    // contradiction.
                    if (proof != null && proof.state() == ConstructionCarrierRecord.State.MATERIALIZED)
                        throw new IOException("Successful construction conflicts with unsettled evidence");
                    ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs())
                        .get(tx.m_128461_("Design"));
                    if (proof != null && !proof.designId().equals(design.id()))
                        throw new IOException("Conflicting construction intents");
                    // CHECKING, RESERVED and SUBMITTED mean construction can still complete, so
                    // they yield PENDING. Any other unsettled phase, such as COMPLETED without a
                    // successful operation, yields REVIEW.
                    ConstructionCarrierRecord candidate = new ConstructionCarrierRecord(record.blueprintId(), design.id(),
                        Set.of("CHECKING", "RESERVED", "SUBMITTED").contains(tx.m_128461_("Phase"))
                            ? ConstructionCarrierRecord.State.PENDING : ConstructionCarrierRecord.State.REVIEW);
                    // With a proof already chosen, only a REVIEW candidate replaces it. A PENDING
                    // candidate for the same design adds nothing.
                    if (proof != null && candidate.state() != ConstructionCarrierRecord.State.REVIEW) continue;
                    proof = candidate;
                }
                if (previous != null && proof != null
                    && ((!previous.designId().isEmpty() && !previous.designId().equals(proof.designId()))
                        || previous.state() == ConstructionCarrierRecord.State.REVIEW)) {
                    // A persisted binding that conflicts with retained evidence
                    // goes to review instead of being overwritten.
                    throw new IOException("Construction qualification conflicts with retained evidence");
                }
            } catch (IOException | RuntimeException invalid) {
                // The empty design id marks a review binding that is not tied to any design. The
                // deployment block below is skipped because the state is not MATERIALIZED.
                proof = new ConstructionCarrierRecord(record.blueprintId(), "", ConstructionCarrierRecord.State.REVIEW);
            }
            // No evidence for this building leaves its registry entry untouched.
            if (proof == null) continue;
            BlueprintRecord recovered = record;
            // A deployment is reconstructed only when this pass newly materializes the building,
            // not when a materialized binding already existed.
            if (proof.state() == ConstructionCarrierRecord.State.MATERIALIZED && completed != null
                && (previous == null || previous.state() != ConstructionCarrierRecord.State.MATERIALIZED)) {
                // The deployment keeps the operation id only for reusable, non-system operations
                // on a building whose origin is not SYSTEM; otherwise it stores null.
                DeploymentRecord deployment = new DeploymentRecord(completed.dimension(), completed.transform(),
                    StructureBounds.transformed(completed.transform()),
                    !completed.consumeOneUse() && !PrefabJobRuntime.isSystemPlatformOperation(completed)
                        && record.traits().origin() != BlueprintOrigin.SYSTEM ? completed.operationId() : null,
                    completed.visualTier());
                // Either the building is still READY at the operation's expected revision, so the
                // deployment is begun and attached, or it is already DEPLOYING under this
                // operation one revision later, so only the deployment is attached.
                if (record.structure().equals(completed.manifest())
                    && record.lifecycle() == BlueprintLifecycle.READY
                    && record.revision() == completed.expectedBlueprintRevision()) {
                    recovered = record.beginDeployment(completed.operationId()).withDeployment(deployment);
                } else if (record.structure().equals(completed.manifest())
                    && record.lifecycle() == BlueprintLifecycle.DEPLOYING
                    && completed.operationId().equals(record.activeOperationId())
                    && record.revision() == completed.expectedBlueprintRevision() + 1L) {
                    recovered = record.withDeployment(deployment);
                } else if (previous != null && previous.state() == ConstructionCarrierRecord.State.PENDING
                    && record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
                    // A pending binding whose building no longer matches the
                    // completed operation needs review.
                    proof = new ConstructionCarrierRecord(record.blueprintId(), "", ConstructionCarrierRecord.State.REVIEW);
                }
            }
            // Recovery must not replace a persisted materialized binding
            // unless review is required.
            if (previous != null && previous.state() == ConstructionCarrierRecord.State.MATERIALIZED
                && proof.state() != ConstructionCarrierRecord.State.REVIEW) {
                proof = previous;
            }
            // The write is conditional on the record and the previous binding read earlier. A
            // false result throws out of the loop, so later buildings are not processed.
            if (!registry.recoverConstruction(record, previous, recovered, proof)) {
                throw new IOException("Construction qualification changed during recovery");
            }
        }
    }

    /**
     * DELIVERED counts as settled here, unlike in the recovery pass. A COMPLETED entry that has
     * not yet been delivered still blocks.
     */
    public static void requireUnsettledFree(UUID blueprintId) throws IOException {
        for (CompoundTag tx : new ConstructionTransactionStore(runtime().worldRoot()).all()) {
            if (tx.m_128403_("Blueprint") && blueprintId.equals(tx.m_128342_("Blueprint"))
                && !Set.of("CANCELLED", "CHECK_FAILED", "REFUNDED", "DELIVERED").contains(tx.m_128461_("Phase"))) {
                throw new IOException("This building already has an unsettled manufacturing transaction: "
                    + tx.m_128461_("Phase"));
            }
        }
    }

    /**
     * Returns the stored binding when one exists. Otherwise it derives a binding from the key and
     * the building's state, persists it, and returns it. Cases that cannot be derived throw with a
     * review message.
     */
    public static ConstructionCarrierRecord resolvePhysical(ServerPlayer player, ItemStack key) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        // Only the two blueprint item types carry an identity; any other item resolves to a null
        // id and fails as missing.
        UUID id = key.m_41720_() instanceof ConstructionBlueprintItem ? ConstructionBlueprintItem.getBlueprintId(key)
            : key.m_41720_() instanceof PrefabBlueprintItem ? PrefabBlueprintItem.getStableBlueprintId(key) : null;
        BlueprintRecord record = id == null ? null : registry.get(id);
        if (record == null) throw new IOException("Building identity is missing; review required");
        registry.requireConstructionQualificationAvailable(id);
        ConstructionCarrierRecord known = registry.constructionCarrier(id);
        if (known != null) {
            // A stored binding with an empty design id accepts any construction key. A non-empty
            // one must equal the key's ConstructionDesignId.
            if (key.m_41720_() instanceof ConstructionBlueprintItem && !known.designId().isEmpty()
                && !known.designId().equals(key.m_41784_().m_128461_("ConstructionDesignId"))) {
                throw new IOException("Construction key differs from the server design binding");
            }
            return known;
        }
        // Migration is refused while any journal entry for the building is unsettled.
        requireUnsettledFree(id);
        // Prefab keys and deployed buildings are taken as already built and migrate to
        // MATERIALIZED with no design id.
        if (key.m_41720_() instanceof PrefabBlueprintItem
            || record.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            ConstructionCarrierRecord materialized = new ConstructionCarrierRecord(id, "",
                ConstructionCarrierRecord.State.MATERIALIZED);
            // The save is conditional on the revision read above. A false result means the
            // building changed in the meantime.
            if (!registry.persistConstructionMigration(player.m_284548_(), record.revision(), materialized)) {
                throw new IOException("Building qualification changed");
            }
            return materialized;
        }
        if (key.m_41720_() instanceof ConstructionBlueprintItem) {
            ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime().blobs())
                .get(key.m_41784_().m_128461_("ConstructionDesignId"));
            // A pristine physical key may bind to the exact identity that
            // authored it.
            if (record.lifecycle() == BlueprintLifecycle.READY && record.revision() == 0L
                && record.structure().equals(design.constructionManifest())) {
                ConstructionCarrierRecord pending = new ConstructionCarrierRecord(id, design.id(),
                    ConstructionCarrierRecord.State.PENDING);
                if (!registry.persistConstructionMigrationWithNormalSave(player.m_284548_(),
                    record.revision(), pending)) {
                    throw new IOException("Building qualification changed");
                }
                return pending;
            }
        }
        throw new IOException("Legacy construction qualification is unknown; review required");
    }

    /**
     * Any failure counts as not materialized. Note that resolvePhysical may persist a migrated
     * binding as a side effect.
     */
    public static boolean isMaterialized(ServerPlayer player, ItemStack key) {
        try { return resolvePhysical(player, key).state() == ConstructionCarrierRecord.State.MATERIALIZED; }
        catch (IOException | RuntimeException waiting) { return false; }
    }

    /**
     * Returns the same key instance unless it is a construction key whose binding is MATERIALIZED.
     * In that case it returns a new prefab blueprint item with the same count, projected from the
     * registry record.
     */
    public static ItemStack projectPhysical(ServerPlayer player, ItemStack key) throws IOException {
        if (!(key.m_41720_() instanceof ConstructionBlueprintItem)) return key;
        ConstructionCarrierRecord binding = resolvePhysical(player, key);
        if (binding.state() != ConstructionCarrierRecord.State.MATERIALIZED) return key;
        BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(binding.blueprintId());
        ItemStack output = new ItemStack(ModItems.PREFAB_BLUEPRINT.get(), key.m_41613_());
        // Only manifest structure references have a blob to load; other references project with a
        // null structure.
        CompoundTag structure = record.structure() instanceof StructureRef.Manifest manifest
            ? runtime().blobs().get(new StructureRef.Blob(manifest.blobId())) : null;
        BlueprintItemProjection.apply(output, record, structure);
        return output;
    }

    /**
     * Returns an empty stack when the staff has no blueprint slot handler. It writes back only
     * when the projection produced a different instance, relying on projectPhysical returning the
     * same object when nothing changes.
     */
    public static ItemStack projectStaff(ServerPlayer player, ItemStack staff) throws IOException {
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
        if (handler == null) return ItemStack.f_41583_;
        ItemStack original = handler.getStackInSlot(0);
        ItemStack projected = projectPhysical(player, original);
        if (projected != original) handler.setProjectedBlueprint(projected);
        return projected;
    }

    /**
     * Construction requests must match their material reservation, loaded by request id, and must
     * target a binding that is PENDING for the same design. A materialized building therefore
     * cannot be constructed again.
     */
    public static void requireDeployment(ServerPlayer player, BlueprintRecord record,
            DeployRequest request) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        registry.requireConstructionQualificationAvailable(record.blueprintId());
        if (request.operationKey().startsWith("construction/")) {
            CompoundTag tx = new ConstructionTransactionStore(runtime().worldRoot()).load(request.requestId());
            if (!ReservedConstructionAdmission.matches(tx, request)) {
                throw new IOException("Missing construction material reservation");
            }
            ConstructionCarrierRecord known = registry.constructionCarrier(record.blueprintId());
            // A building with no binding is migrated to PENDING for the reserved design. The check
            // below then passes as long as the migration wrote.
            if (known == null) {
                ConstructionCarrierRecord pending = new ConstructionCarrierRecord(record.blueprintId(),
                    tx.m_128461_("Design"), ConstructionCarrierRecord.State.PENDING);
                if (!registry.migrateConstruction(record.revision(), pending))
                    throw new IOException("Construction qualification changed");
                known = pending;
            }
            if (known.state() != ConstructionCarrierRecord.State.PENDING
                || !known.designId().equals(tx.m_128461_("Design"))) {
                throw new IOException("This identity is not awaiting its first material construction");
            }
            return;
        }
        // For non-construction deploys, a building with no binding passes unless it was captured.
        // Any existing binding must be MATERIALIZED.
        ConstructionCarrierRecord known = registry.constructionCarrier(record.blueprintId());
        if (known == null && record.traits().origin() == BlueprintOrigin.CAPTURED) {
            // A captured building without a binding is qualified through its
            // physical key.
            ItemStack key = PrefabKeyAccess.findKey(player, record.blueprintId());
            if (key.m_41619_()) throw new IOException("A physical building key is required");
            // Resolving through the key may itself migrate and persist a binding.
            known = resolvePhysical(player, key);
        }
        if (known != null && known.state() != ConstructionCarrierRecord.State.MATERIALIZED) {
            throw new IOException("This building still requires material construction or review");
        }
    }

    /**
     * Confirms that the entry's construction operation committed and that the registry already
     * holds a MATERIALIZED binding for the same design, then persists the qualification.
     */
    public static void confirmDelivered(ServerPlayer player, CompoundTag tx) throws IOException {
        PrefabJobRuntime runtime = runtime();
        // Matches the operation key built from the entry's Id and takes the first match; when
        // there is none, success fails and this throws.
        DeploymentOperationRecord op = runtime.operations().all().stream()
            .filter(value -> value.operationKey().equals("construction/" + tx.m_128342_("Id")))
            .findFirst().orElse(null);
        if (!success(op) || journal(runtime, op) == null) {
            throw new IOException("Construction result is not committed");
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        UUID id = tx.m_128342_("Blueprint");
        BlueprintRecord record = registry.get(id);
        ConstructionCarrierRecord binding = registry.constructionCarrier(id);
        if (record == null || binding == null
            || binding.state() != ConstructionCarrierRecord.State.MATERIALIZED
            || !binding.designId().equals(tx.m_128461_("Design"))) {
            throw new IOException("Construction result qualification is missing");
        }
        persistQualification(player.m_284548_(), id);
    }
}
