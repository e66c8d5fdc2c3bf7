/*
 * Decides whether a building identity's construction carrier is pending material construction,
 * materialized, or under review, using the blueprint registry saved data, the construction
 * transaction journal and the deployment operations of the active prefab job runtime. After a
 * restart, recovery groups journal entries by blueprint, checks them against committed operations,
 * and rewrites each blueprint's qualification and deployment state. Player-facing paths resolve a
 * physical key to a qualification and migrate keys that have no binding yet. They also turn
 * materialized construction keys into prefab blueprint items and gate deploy requests. Code paths
 * that set or confirm a qualification force a save and read the saved file back to prove the
 * record reached disk.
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
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static methods. All state lives in the registry saved data, the transaction store and
 * the runtime.
 */
public final class ConstructionCarrierService {
	private ConstructionCarrierService() {
	}

	/**
	 * Every use of the world root, blobs or operations goes through here. A missing runtime
	 * therefore surfaces as an IOException that callers handle like any other failed check.
	 */
	private static PrefabJobRuntime runtime() throws IOException {
		PrefabJobRuntime runtime = PrefabJobRuntime.active();
		if (runtime == null) {
			throw new IOException("Prefab runtime unavailable");
		}
		return runtime;
	}

	/**
	 * Accepts null, so an absent operation counts as not successful. COMPLETED_WITH_EXCEPTIONS
	 * counts as success, the same as COMPLETED.
	 */
	private static boolean success(DeploymentOperationRecord op) {
		return op != null && (op.phase() == DeploymentOperationPhase.COMPLETED || op.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS);
	}

	/**
	 * Throws if there is no binding or the server save reports failure. Otherwise it reads the
	 * registry file back from the world root and returns only when an entry loads to a record
	 * equal to the whole binding.
	 */
	public static void persistQualification(ServerLevel level, UUID id) throws IOException {
		ConstructionCarrierRecord binding = BlueprintRegistrySavedData.get(level).constructionCarrier(id);
		if (binding == null || !level.m_7654_().m_195514_(false, true, true)) {
			throw new IOException("Construction qualification was not saved");
		}
		// A null read means there is no file, which falls through to the final throw.
		CompoundTag saved = NbtIo.m_128937_(runtime().worldRoot().resolve("data/goeticlegacy_blueprints_v2.dat").toFile());
		if (saved != null) {
			// List type 10 selects compound entries. Equality covers the design and the state, so
			// an entry with a different state counts as not persisted.
			for (Tag raw : saved.m_128469_("data").m_128437_("ConstructionCarriers", 10)) {
				if (binding.equals(ConstructionCarrierRecord.load((CompoundTag) raw))) {
					return;
				}
			}
		}
		throw new IOException("Construction qualification was not persisted");
	}

	/**
	 * Returns null for operations that are not construction operations, so callers treat a
	 * non-null result as a verified construction. The journal entry is found by the operation's
	 * settlement id.
	 */
	public static CompoundTag journal(PrefabJobRuntime runtime, DeploymentOperationRecord op) throws IOException {
		if (!op.operationKey().startsWith("construction/")) {
			return null;
		}
		CompoundTag tx = new ConstructionTransactionStore(runtime.worldRoot()).load(op.soulSettlement().settlementId());
		if (!ReservedConstructionAdmission.matchesCommittedOperation(tx, op)) {
			throw new IOException("Construction operation differs from its reserved-material journal");
		}
		ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design"));
		if (!design.constructionManifest().equals(op.manifest())) {
			throw new IOException("Construction operation differs from its frozen design");
		}
		// A design whose bill has no requirements passes with zero debits. A design with any
		// requirement needs at least one debit.
		if (tx.m_128437_("Debits", 10).isEmpty() && !design.bill().requirements().isEmpty()) {
			throw new IOException("Construction operation lacks its material debits");
		}
		return tx;
	}

	/**
	 * Rebuilds each journaled blueprint's construction qualification from the transactions and
	 * operations on disk. Blueprints missing from the registry, or already under review, are
	 * skipped, so recovery never moves a blueprint out of review.
	 */
	public static void recoverKnown(PrefabJobRuntime runtime, ServerLevel level) throws IOException {
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
		// Insertion order keeps registry updates in journal order. Transactions without a
		// Blueprint UUID are ignored.
		LinkedHashMap<UUID, List<CompoundTag>> grouped = new LinkedHashMap<>();
		for (CompoundTag tx : new ConstructionTransactionStore(runtime.worldRoot()).all()) {
			if (tx.m_128403_("Blueprint")) {
				grouped.computeIfAbsent(tx.m_128342_("Blueprint"), ignored -> new ArrayList<>()).add(tx);
			}
		}
		// Keyed by settlement id so it can be looked up by a transaction's Id. If two operations
		// share a settlement id, the later one wins.
		HashMap<UUID, DeploymentOperationRecord> operations = new HashMap<>();
		for (DeploymentOperationRecord op : runtime.operations().all()) {
			operations.put(op.soulSettlement().settlementId(), op);
		}
		for (Map.Entry<UUID, List<CompoundTag>> entry : grouped.entrySet()) {
			BlueprintRecord record = registry.get(entry.getKey());
			if (record == null) {
				continue;
			}
			ConstructionCarrierRecord previous = registry.constructionCarrier(record.blueprintId());
			if (previous != null && previous.state() == ConstructionCarrierRecord.State.REVIEW) {
				continue;
			}
			// An existing MATERIALIZED record seeds the proof, so settled history can only confirm
			// it.
			ConstructionCarrierRecord proof = previous != null && previous.state() == ConstructionCarrierRecord.State.MATERIALIZED ? previous : null;
			DeploymentOperationRecord completed = null;
			try {
				HashSet<UUID> successful = new HashSet<>();
				for (CompoundTag tx : entry.getValue()) {
					DeploymentOperationRecord op = operations.get(tx.m_128342_("Id"));
					// For a blueprint that is already materialized, settled phases are only
					// checked. The design must be 64 lowercase hex characters and must agree with
					// a non-empty previous design. Any matching operation must be successful and
					// match its journal.
					if (previous != null && previous.state() == ConstructionCarrierRecord.State.MATERIALIZED && Set.of("COMPLETED", "DELIVERY_PENDING", "DELIVERED").contains(tx.m_128461_("Phase"))) {
						if (!tx.m_128461_("Design").matches("[a-f0-9]{64}") || (!previous.designId().isEmpty() && !previous.designId().equals(tx.m_128461_("Design"))) || (op != null && (!success(op) || !ReservedConstructionAdmission.matchesCommittedOperation(tx, op)))) {
							throw new IOException("Settled history contradicts construction qualification");
						}
						successful.add(tx.m_128342_("Id"));
						continue;
					}
					// A verified successful operation makes a MATERIALIZED candidate. Two
					// successful transactions with different designs throw. completed keeps the
					// last such operation for the deployment step below.
					if (success(op) && journal(runtime, op) != null) {
						ConstructionCarrierRecord candidate = new ConstructionCarrierRecord(record.blueprintId(), tx.m_128461_("Design"), ConstructionCarrierRecord.State.MATERIALIZED);
						if (proof != null && !proof.designId().isEmpty() && !proof.designId().equals(candidate.designId())) {
							throw new IOException("Conflicting construction designs");
						}
						proof = candidate;
						completed = op;
						successful.add(tx.m_128342_("Id"));
					}
				}
				// This second pass sees only transactions that are neither in a failed terminal
				// phase nor counted as successful. Any such leftover contradicts a materialized
				// proof.
				for (CompoundTag tx : entry.getValue()) {
					if (Set.of("CANCELLED", "CHECK_FAILED", "REFUNDED").contains(tx.m_128461_("Phase")) || successful.contains(tx.m_128342_("Id"))) {
						continue;
					}
					if (proof != null && proof.state() == ConstructionCarrierRecord.State.MATERIALIZED) {
						throw new IOException("Successful construction conflicts with unsettled evidence");
					}
					ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design"));
					if (proof != null && !proof.designId().equals(design.id())) {
						throw new IOException("Conflicting construction intents");
					}
					// CHECKING, RESERVED and SUBMITTED give PENDING, and any other phase gives
					// REVIEW. Example: a RESERVED transaction sets PENDING; a later transaction in
					// an unlisted phase with the same design replaces it with REVIEW.
					ConstructionCarrierRecord candidate = new ConstructionCarrierRecord(record.blueprintId(), design.id(), Set.of("CHECKING", "RESERVED", "SUBMITTED").contains(tx.m_128461_("Phase")) ? ConstructionCarrierRecord.State.PENDING : ConstructionCarrierRecord.State.REVIEW);
					if (proof != null && candidate.state() != ConstructionCarrierRecord.State.REVIEW) {
						continue;
					}
					proof = candidate;
				}
				// A proof may not change a non-empty previous design.
				if (previous != null && proof != null && (!previous.designId().isEmpty() && !previous.designId().equals(proof.designId()) || previous.state() == ConstructionCarrierRecord.State.REVIEW)) {
					throw new IOException("Construction qualification conflicts with retained evidence");
				}
			} catch (IOException | RuntimeException invalid) {
				proof = new ConstructionCarrierRecord(record.blueprintId(), "", ConstructionCarrierRecord.State.REVIEW);
			}
			// No evidence either way leaves the registry untouched for this blueprint.
			if (proof == null) {
				continue;
			}
			BlueprintRecord recovered = record;
			// The deployment is recorded only when materialization is newly proven from a
			// completed operation. Example: the operation expects revision 4. A READY record at 4
			// begins deployment and attaches it. A DEPLOYING record at 5 owned by this operation
			// only attaches it.
			if (proof.state() == ConstructionCarrierRecord.State.MATERIALIZED && completed != null && (previous == null || previous.state() != ConstructionCarrierRecord.State.MATERIALIZED)) {
				DeploymentRecord deployment = new DeploymentRecord(completed.dimension(), completed.transform(), StructureBounds.transformed(completed.transform()));
				if (record.structure().equals(completed.manifest()) && record.lifecycle() == BlueprintLifecycle.READY && record.revision() == completed.expectedBlueprintRevision()) {
					recovered = record.beginDeployment(completed.operationId()).withDeployment(deployment);
				} else if (record.structure().equals(completed.manifest()) && record.lifecycle() == BlueprintLifecycle.DEPLOYING && completed.operationId().equals(record.activeOperationId()) && record.revision() == completed.expectedBlueprintRevision() + 1L) {
					recovered = record.withDeployment(deployment);
				} else if (previous != null && previous.state() == ConstructionCarrierRecord.State.PENDING && record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
					proof = new ConstructionCarrierRecord(record.blueprintId(), "", ConstructionCarrierRecord.State.REVIEW);
				}
			}
			// An existing MATERIALIZED record is kept as it is unless review was reached.
			if (previous != null && previous.state() == ConstructionCarrierRecord.State.MATERIALIZED && proof.state() != ConstructionCarrierRecord.State.REVIEW) {
				proof = previous;
			}
			// A false result means the registry no longer holds these values, and recovery stops
			// with an exception.
			if (!registry.recoverConstruction(record, previous, recovered, proof)) {
				throw new IOException("Construction qualification changed during recovery");
			}
		}
	}

	/**
	 * Transactions in any phase other than CANCELLED, CHECK_FAILED, REFUNDED or DELIVERED block
	 * the blueprint. Entries without a Blueprint UUID are ignored.
	 */
	public static void requireUnsettledFree(UUID blueprintId) throws IOException {
		for (CompoundTag tx : new ConstructionTransactionStore(runtime().worldRoot()).all()) {
			if (tx.m_128403_("Blueprint") && blueprintId.equals(tx.m_128342_("Blueprint")) && !Set.of("CANCELLED", "CHECK_FAILED", "REFUNDED", "DELIVERED").contains(tx.m_128461_("Phase"))) {
				throw new IOException("This building already has an unsettled manufacturing transaction: " + tx.m_128461_("Phase"));
			}
		}
	}

	/**
	 * Reads the identity from either key type; any other item gives a review-required error. An
	 * existing binding is returned as it is, after checking a construction key's design against a
	 * non-empty bound design. Without a binding, the key is migrated once and then persisted.
	 */
	public static ConstructionCarrierRecord resolvePhysical(ServerPlayer player, ItemStack key) throws IOException {
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
		UUID id = key.m_41720_() instanceof ConstructionBlueprintItem ? ConstructionBlueprintItem.getBlueprintId(key) : key.m_41720_() instanceof PrefabBlueprintItem ? PrefabBlueprintItem.getStableBlueprintId(key) : null;
		BlueprintRecord record = id == null ? null : registry.get(id);
		if (record == null) {
			throw new IOException("Building identity is missing; review required");
		}
		ConstructionCarrierRecord known = registry.constructionCarrier(id);
		if (known != null) {
			if (key.m_41720_() instanceof ConstructionBlueprintItem && !known.designId().isEmpty() && !known.designId().equals(key.m_41784_().m_128461_("ConstructionDesignId"))) {
				throw new IOException("Construction key differs from the server design binding");
			}
			return known;
		}
		// Migration happens only when no open transaction could still change the outcome.
		requireUnsettledFree(id);
		// Prefab keys and deployed buildings become MATERIALIZED with an empty design, meaning no
		// design is tied to them.
		if (key.m_41720_() instanceof PrefabBlueprintItem || record.lifecycle() == BlueprintLifecycle.DEPLOYED) {
			ConstructionCarrierRecord materialized = new ConstructionCarrierRecord(id, "", ConstructionCarrierRecord.State.MATERIALIZED);
			// The record's revision is passed in, and a false result is reported as a concurrent
			// change.
			if (!registry.migrateConstruction(record.revision(), materialized)) {
				throw new IOException("Building qualification changed");
			}
			persistQualification(player.m_284548_(), id);
			return materialized;
		}
		if (key.m_41720_() instanceof ConstructionBlueprintItem) {
			ConstructionDesignStore.Design design = new ConstructionDesignStore(runtime().blobs()).get(key.m_41784_().m_128461_("ConstructionDesignId"));
			// Only a READY record at revision 0 whose structure equals the key design's manifest
			// can become PENDING. Any other case ends in the review-required error.
			if (record.lifecycle() == BlueprintLifecycle.READY && record.revision() == 0L && record.structure().equals(design.constructionManifest())) {
				ConstructionCarrierRecord pending = new ConstructionCarrierRecord(id, design.id(), ConstructionCarrierRecord.State.PENDING);
				if (!registry.migrateConstruction(record.revision(), pending)) {
					throw new IOException("Building qualification changed");
				}
				persistQualification(player.m_284548_(), id);
				return pending;
			}
		}
		throw new IOException("Legacy construction qualification is unknown; review required");
	}

	/**
	 * Any failure, including review-required or an unavailable runtime, reads as not materialized.
	 */
	public static boolean isMaterialized(ServerPlayer player, ItemStack key) {
		try {
			return resolvePhysical(player, key).state() == ConstructionCarrierRecord.State.MATERIALIZED;
		} catch (IOException | RuntimeException waiting) {
			return false;
		}
	}

	/**
	 * Keys that are not construction keys, and keys that are not yet materialized, come back as
	 * the same instance. Callers can therefore detect a projection by reference.
	 */
	public static ItemStack projectPhysical(ServerPlayer player, ItemStack key) throws IOException {
		if (!(key.m_41720_() instanceof ConstructionBlueprintItem)) {
			return key;
		}
		ConstructionCarrierRecord binding = resolvePhysical(player, key);
		if (binding.state() != ConstructionCarrierRecord.State.MATERIALIZED) {
			return key;
		}
		BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(binding.blueprintId());
		ItemStack output = new ItemStack(ModItems.PREFAB_BLUEPRINT.get(), key.m_41613_());
		// The structure blob is loaded only when the record points at a manifest. Otherwise the
		// projection gets a null structure.
		CompoundTag structure = record.structure() instanceof StructureRef.Manifest manifest ? runtime().blobs().get(new StructureRef.Blob(manifest.blobId())) : null;
		BlueprintItemProjection.apply(output, record, structure);
		return output;
	}

	/**
	 * A staff without a slot handler yields the empty stack. The handler is updated only when slot
	 * 0 was actually replaced.
	 */
	public static ItemStack projectStaff(ServerPlayer player, ItemStack staff) throws IOException {
		VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
		if (handler == null) {
			return ItemStack.f_41583_;
		}
		ItemStack original = handler.getStackInSlot(0);
		ItemStack projected = projectPhysical(player, original);
		if (projected != original) {
			handler.setProjectedBlueprint(projected);
		}
		return projected;
	}

	/**
	 * A construction request needs a matching reservation journal entry, found by request id. It
	 * also needs a PENDING binding with that journal's design; a missing binding is created as
	 * PENDING first. After materialization, the same identity is refused.
	 */
	public static void requireDeployment(ServerPlayer player, BlueprintRecord record, DeployRequest request) throws IOException {
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
		if (request.operationKey().startsWith("construction/")) {
			CompoundTag tx = new ConstructionTransactionStore(runtime().worldRoot()).load(request.requestId());
			if (!ReservedConstructionAdmission.matches(tx, request)) {
				throw new IOException("Missing construction material reservation");
			}
			ConstructionCarrierRecord known = registry.constructionCarrier(record.blueprintId());
			if (known == null) {
				ConstructionCarrierRecord pending = new ConstructionCarrierRecord(record.blueprintId(), tx.m_128461_("Design"), ConstructionCarrierRecord.State.PENDING);
				if (!registry.migrateConstruction(record.revision(), pending)) {
					throw new IOException("Construction qualification changed");
				}
				known = pending;
			}
			if (known.state() != ConstructionCarrierRecord.State.PENDING || !known.designId().equals(tx.m_128461_("Design"))) {
				throw new IOException("This identity is not awaiting its first material construction");
			}
			return;
		}
		// For other requests, a captured blueprint with no binding is resolved through the
		// player's physical key. Any binding must be MATERIALIZED. Non-captured blueprints with no
		// binding pass.
		ConstructionCarrierRecord known = registry.constructionCarrier(record.blueprintId());
		if (known == null && record.traits().origin() == BlueprintOrigin.CAPTURED) {
			ItemStack key = PrefabKeyAccess.findKey(player, record.blueprintId());
			if (key.m_41619_()) {
				throw new IOException("A physical building key is required");
			}
			known = resolvePhysical(player, key);
		}
		if (known != null && known.state() != ConstructionCarrierRecord.State.MATERIALIZED) {
			throw new IOException("This building still requires material construction or review");
		}
	}

	/**
	 * Finds the operation keyed "construction/" plus the transaction Id and requires it to be
	 * successful and journal-verified. It then requires a MATERIALIZED binding with the
	 * transaction's design. Only the save and read-back happen here; no registry value is changed.
	 */
	public static void confirmDelivered(ServerPlayer player, CompoundTag tx) throws IOException {
		PrefabJobRuntime runtime = runtime();
		DeploymentOperationRecord op = runtime.operations().all().stream()
			.filter(value -> value.operationKey().equals("construction/" + tx.m_128342_("Id")))
			.findFirst()
			.orElse(null);
		if (!success(op) || journal(runtime, op) == null) {
			throw new IOException("Construction result is not committed");
		}
		BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
		UUID id = tx.m_128342_("Blueprint");
		BlueprintRecord record = registry.get(id);
		ConstructionCarrierRecord binding = registry.constructionCarrier(id);
		if (record == null || binding == null || binding.state() != ConstructionCarrierRecord.State.MATERIALIZED || !binding.designId().equals(tx.m_128461_("Design"))) {
			throw new IOException("Construction result qualification is missing");
		}
		persistQualification(player.m_284548_(), id);
	}
}
