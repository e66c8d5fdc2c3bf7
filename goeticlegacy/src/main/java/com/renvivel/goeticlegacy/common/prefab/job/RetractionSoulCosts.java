/*
 * Prices a structure retraction in soul energy and settles it in two steps. `quote` counts the
 * non-air blocks in the blueprint's structure, multiplies by a per-block unit price, applies a
 * cap, and persists the quote under the retraction id. The initial settlement debits that
 * estimate. `finish` later recounts the captured result using the frozen unit price and cap,
 * records the final cost and delta once, and credits or debits the difference against the player's
 * soul energy. A per-player receipt records the delta actually paid, so a repeated `finish` cannot
 * move energy twice. Every load re-checks the stored fields and recomputes the costs, and any
 * inconsistency raises `IOException`.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionCostStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Freezes a retraction price at accepted intent and binds the requester to the captured physical result.
 */
public final class RetractionSoulCosts {
    /**
     * Namespace passed to `PrefabRequestIdentity.settlement`, so a retraction's settlement id is
     * derived from its retraction id.
     */
    private static final String MODE = "retract-cost-v1";
    /**
     * Compound in player persistent data that maps retraction id strings to the delta actually
     * applied to that player.
     */
    private static final String RECEIPTS = "GoeticLegacyRetractionCostAdjustments";

    private final RetractionCostStore store;
    private final StructureBlobStore blobs;
    /**
     * The cost store is rooted at the world folder, while `blobs` is reused to resolve and count
     * captured structures.
     */
    public RetractionSoulCosts(Path worldRoot, StructureBlobStore blobs) {
        this.store = new RetractionCostStore(worldRoot);
        this.blobs = blobs;
    }

    /**
     * With `create` false, a stored quote is required and returned as is. With `create` true, a
     * fresh quote is computed and saved over any stored one, but only after the stored one is
     * checked to belong to the same actor and blueprint. Returns the debit of the estimate.
     */
    public SoulSettlement quote(ServerPlayer actor, BlueprintRecord record, UUID retractionId, boolean create) throws IOException {
        CompoundTag quote = load(retractionId);
        if (quote != null) {
            validateIdentity(quote, actor.m_20148_(), record.blueprintId());
        }
        if (quote == null || create) {
            if (!create) throw new IOException("accepted retraction quote is missing: " + retractionId);
            long blocks = blockCount(record.structure());
            // When `m_7500_` holds for the actor, the unit price is zero, so the estimate and
            // later final cost are both zero.
            double unit = actor.m_7500_() ? 0.0D : PrefabStructureDeployer.soulCostPerBlock();
            // The actor's ceiling, obtained by capping `Integer.MAX_VALUE`, is frozen into the
            // quote and reused for the final price.
            int cap = PrefabStructureDeployer.capSoulCost(actor, Integer.MAX_VALUE);
            quote = new CompoundTag();
            quote.m_128405_("FormatVersion", 1);
            quote.m_128362_("RetractionId", retractionId);
            quote.m_128362_("ActorId", actor.m_20148_());
            quote.m_128362_("BlueprintId", record.blueprintId());
            quote.m_128356_("BlueprintRevision", record.revision());
            quote.m_128347_("UnitPrice", unit);
            quote.m_128405_("CostCap", cap);
            quote.m_128356_("EstimatedBlocks", blocks);
            // Example: 7 blocks at 0.25 gives ceil(1.75) = 2, which is then limited by the cap.
            quote.m_128405_("EstimatedCost", cost(blocks, unit, cap));
            save(retractionId, quote);
        }
        validateIdentity(quote, actor.m_20148_(), record.blueprintId());
        // Rejects a quote that was accepted for another revision of the blueprint.
        if (quote.m_128454_("BlueprintRevision") != record.revision()) throw new IOException("retraction quote revision changed");
        return initial(retractionId, quote);
    }

    /**
     * Only settlements whose id was derived from this retraction id are governed by the quote;
     * `validate` and `finish` ignore all others.
     */
    public static boolean applies(UUID retractionId, SoulSettlement settlement) {
        return settlementId(retractionId).equals(settlement.settlementId());
    }

    public static UUID settlementId(UUID retractionId) {
        return PrefabRequestIdentity.settlement(MODE, retractionId);
    }

    /**
     * Checks that the stored quote still yields exactly this settlement, with the same derived id
     * and the negated estimate, so the journal and the quote cannot drift apart.
     */
    public void validate(UUID retractionId, UUID actorId, UUID blueprintId, SoulSettlement settlement) throws IOException {
        if (!applies(retractionId, settlement)) return;
        CompoundTag quote = require(retractionId);
        validateIdentity(quote, actorId, blueprintId);
        if (!initial(retractionId, quote).equals(settlement)) throw new IOException("retraction quote changed");
    }

    /**
     * Finalizes the price from the captured result and settles the difference to the estimate once.
     */
    public boolean finish(UUID retractionId, UUID actorId, UUID blueprintId, SoulSettlement settlement,
                          StructureRef result, ServerPlayer actor) throws IOException {
        // Settlements not derived from this retraction are not this class's to settle, so they
        // report success.
        if (!applies(retractionId, settlement)) return true;
        validate(retractionId, actorId, blueprintId, settlement);
        CompoundTag quote = require(retractionId);
        // Once settled, later calls return true without touching the player, which makes `finish`
        // idempotent.
        if (quote.m_128471_("FinalSettled")) return true;
        // With no online actor nothing is saved or paid, and the false result lets the caller
        // retry later.
        if (actor == null) return false;
        if (!actor.m_20148_().equals(actorId)) throw new IOException("wrong retraction cost actor");

        // Only manifest or blob results count as captured content. The key records which one, so a
        // later call with a different result is rejected.
        String key = result instanceof StructureRef.Manifest manifest ? "manifest/" + manifest.blobId()
                : result instanceof StructureRef.Blob blob ? "blob/" + blob.blobId() : "";
        if (key.isEmpty()) throw new IOException("retraction cost result is not captured content");
        // Final figures are computed once, using the quote's frozen `UnitPrice` and `CostCap`.
        // `FinalDelta` is the estimate minus the final cost, so positive means a refund. Example:
        // estimate 30 and final 22 gives +8; final 35 gives −5.
        if (!quote.m_128425_("FinalCost", 3)) {
            long finalBlocks = blockCount(result);
            int finalCost = cost(finalBlocks, quote.m_128459_("UnitPrice"), quote.m_128451_("CostCap"));
            quote.m_128356_("FinalBlocks", finalBlocks);
            quote.m_128405_("FinalCost", finalCost);
            quote.m_128405_("FinalDelta", quote.m_128451_("EstimatedCost") - finalCost);
            quote.m_128359_("Result", key);
            save(retractionId, quote);
        } else if (!key.equals(quote.m_128461_("Result"))) {
            throw new IOException("retraction cost result changed");
        }

        // If a receipt already exists, the energy already moved in an earlier call whose quote
        // save did not complete, so it is only validated and never paid again.
        CompoundTag receipts = actor.getPersistentData().m_128469_(RECEIPTS);
        String id = retractionId.toString();
        int applied;
        if (receipts.m_128425_(id, 3)) {
            applied = receipts.m_128451_(id);
            validatePaidDelta(quote.m_128451_("FinalDelta"), applied);
        } else {
            int nominal = quote.m_128451_("FinalDelta");
            // Positive deltas are credited in full. A debit is limited to the energy available,
            // floored at zero. Example: delta −5 with 3 available gives an applied delta of −3.
            applied = nominal >= 0 ? nominal
                    : -Math.min(-nominal, Math.max(0, GoetySoulEnergyHelper.getAvailableSoulEnergy(actor)));
            if (applied < 0) GoetySoulEnergyHelper.consumeSoulEnergy(actor, -applied);
            else if (applied > 0) GoetySoulEnergyHelper.addSoulEnergy(actor, applied);
            // The receipt goes into player data right after the energy change, before the quote is
            // marked settled.
            receipts.m_128405_(id, applied);
            actor.getPersistentData().m_128365_(RECEIPTS, receipts);
        }
        // Because debits are clamped, the paid delta can be smaller in magnitude than
        // `FinalDelta`.
        quote.m_128405_("FinalPaidDelta", applied);
        quote.m_128379_("FinalSettled", true);
        save(retractionId, quote);
        return true;
    }

    /**
     * Reports whether a stored quote for this retraction has not been settled yet.
     */
    public boolean hasUnsettledQuote(UUID retractionId, SoulSettlement settlement) throws IOException {
        // A missing quote reports false.
        if (!applies(retractionId, settlement)) return false;
        CompoundTag quote = load(retractionId);
        return quote != null && !quote.m_128471_("FinalSettled");
    }

    /**
     * Removes the player's adjustment receipt for this retraction.
     */
    public void retireReceipt(UUID retractionId, ServerPlayer actor) {
        // Deletes this retraction's entry. If no entries remain, the whole key is removed from
        // persistent data; otherwise the trimmed compound is written back.
        CompoundTag receipts = actor.getPersistentData().m_128469_(RECEIPTS);
        receipts.m_128473_(retractionId.toString());
        if (receipts.m_128456_()) actor.getPersistentData().m_128473_(RECEIPTS);
        else actor.getPersistentData().m_128365_(RECEIPTS, receipts);
    }

    /**
     * For manifests, each piece's block count is summed with `Math.addExact`, which throws
     * `ArithmeticException` on overflow. Other references are resolved to structure NBT and
     * counted by `countNbt`.
     */
    private long blockCount(StructureRef reference) throws IOException {
        if (reference instanceof StructureRef.Manifest manifest) {
            long count = 0L;
            for (StructurePiece piece : new StructureBundleImporter(blobs).load(manifest).pieces()) {
                count = Math.addExact(count, piece.blockCount());
            }
            return count;
        }
        return countNbt(DeployJobPreparer.resolve(reference, PrefabTemplateManager.getInstance(), blobs));
    }

    /**
     * Counts every `blocks` entry whose palette name is not one of the three air ids. Missing
     * lists or a palette index outside the palette throw.
     */
    private static long countNbt(CompoundTag nbt) throws IOException {
        if (nbt == null || !nbt.m_128425_("blocks", 9) || !nbt.m_128425_("palette", 9)) {
            throw new IOException("missing retraction block data");
        }
        ListTag palette = nbt.m_128437_("palette", 10);
        ListTag blocks = nbt.m_128437_("blocks", 10);
        long count = 0L;
        for (int index = 0; index < blocks.size(); index++) {
            int state = blocks.m_128728_(index).m_128451_("state");
            if (state < 0 || state >= palette.size()) throw new IOException("invalid retraction palette index");
            String block = palette.m_128728_(state).m_128461_("Name");
            if (!block.equals("minecraft:air") && !block.equals("minecraft:cave_air") && !block.equals("minecraft:void_air")) count++;
        }
        return count;
    }

    /**
     * Rejects a negative block count, a non-finite or negative unit, or a negative cap. Otherwise
     * it rounds the product up, clamps it to the int range, then to the cap.
     */
    private static int cost(long blocks, double unit, int cap) throws IOException {
        if (blocks < 0L || !Double.isFinite(unit) || unit < 0.0D || cap < 0) throw new IOException("invalid retraction price");
        return (int) Math.min(cap, Math.min(Integer.MAX_VALUE, Math.ceil(blocks * unit)));
    }

    /**
     * The initial settlement is a debit: its delta is the negated `EstimatedCost`.
     */
    private static SoulSettlement initial(UUID retractionId, CompoundTag quote) {
        return new SoulSettlement(settlementId(retractionId), -quote.m_128451_("EstimatedCost"));
    }

    /**
     * For credits, the paid amount must equal the nominal delta exactly. For debits, any value
     * from nominal up to zero is accepted, matching the clamping in `finish`; for example, nominal
     * −5 accepts −5 through 0.
     */
    private static void validatePaidDelta(int nominal, int paid) throws IOException {
        if (nominal >= 0 ? paid != nominal : paid < nominal || paid > 0) {
            throw new IOException("invalid retraction adjustment receipt");
        }
    }

    /**
     * Two different actors or blueprints that map to the same retraction id are treated as a
     * collision and rejected.
     */
    private static void validateIdentity(CompoundTag quote, UUID actor, UUID blueprint) throws IOException {
        if (!actor.equals(quote.m_128342_("ActorId")) || !blueprint.equals(quote.m_128342_("BlueprintId"))) {
            throw new IOException("retraction quote identity collision");
        }
    }

    /**
     * Beyond `load`'s checks: once any final field exists, all of them must. `FinalCost` must
     * equal the recomputed price of `FinalBlocks`, `FinalDelta` must equal the estimate minus
     * `FinalCost`, and `Result` must be non-blank. Settled quotes also need a `FinalPaidDelta`
     * that `validatePaidDelta` accepts.
     */
    private CompoundTag require(UUID retractionId) throws IOException {
        CompoundTag quote = load(retractionId);
        if (quote == null) throw new IOException("retraction quote is missing: " + retractionId);
        boolean finals = quote.m_128441_("FinalCost") || quote.m_128441_("FinalBlocks") || quote.m_128441_("FinalDelta")
                || quote.m_128441_("Result") || quote.m_128471_("FinalSettled");
        if (finals) {
            if (!quote.m_128425_("FinalBlocks", 4) || !quote.m_128425_("FinalCost", 3)
                    || !quote.m_128425_("FinalDelta", 3) || quote.m_128461_("Result").isBlank()
                    || quote.m_128451_("FinalCost") != cost(quote.m_128454_("FinalBlocks"), quote.m_128459_("UnitPrice"), quote.m_128451_("CostCap"))
                    || quote.m_128451_("FinalDelta") != quote.m_128451_("EstimatedCost") - quote.m_128451_("FinalCost")) {
                throw new IOException("invalid final retraction price: " + retractionId);
            }
            if (quote.m_128471_("FinalSettled")) {
                if (!quote.m_128425_("FinalPaidDelta", 3)) {
                    throw new IOException("missing retraction payment");
                }
                validatePaidDelta(quote.m_128451_("FinalDelta"), quote.m_128451_("FinalPaidDelta"));
            }
        }
        return quote;
    }

    /**
     * Returns null when nothing is stored. Otherwise it requires format version 1, a matching
     * retraction id, every identity and price field with the expected NBT type, and an
     * `EstimatedCost` equal to its recomputation.
     */
    private CompoundTag load(UUID retractionId) throws IOException {
        CompoundTag quote = store.load(retractionId);
        if (quote == null) return null;
        if (quote.m_128451_("FormatVersion") != 1 || !quote.m_128403_("RetractionId") || !retractionId.equals(quote.m_128342_("RetractionId"))
                || !quote.m_128403_("ActorId") || !quote.m_128403_("BlueprintId") || !quote.m_128425_("BlueprintRevision", 4)
                || !quote.m_128425_("UnitPrice", 6) || !quote.m_128425_("CostCap", 3)
                || !quote.m_128425_("EstimatedBlocks", 4) || !quote.m_128425_("EstimatedCost", 3)
                || quote.m_128451_("EstimatedCost") != cost(quote.m_128454_("EstimatedBlocks"), quote.m_128459_("UnitPrice"), quote.m_128451_("CostCap"))) {
            throw new IOException("invalid retraction quote: " + retractionId);
        }
        return quote;
    }

    private void save(UUID retractionId, CompoundTag quote) throws IOException {
        store.save(retractionId, quote);
    }
}
