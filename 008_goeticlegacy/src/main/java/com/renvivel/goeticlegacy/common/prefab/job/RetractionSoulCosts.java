/*
 * Keeps a per-retraction ledger of soul-energy costs, stored through RetractionCostStore and keyed
 * by retraction id. quote writes or reloads an estimate and returns an initial settlement that
 * charges EstimatedCost. validate checks that a settlement still matches the stored quote. finish
 * counts the blocks of the restored structure, fixes a final cost and delta once, then pays or
 * takes that delta from the actor and marks the quote FinalSettled. Each load re-checks the stored
 * fields and recomputes the costs, so an inconsistent record raises IOException instead of being
 * priced.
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
 * Ledgers exact capped soul costs for retraction restoration.
 */
public final class RetractionSoulCosts {
    /**
     * Passed with the retraction id to PrefabRequestIdentity.settlement, so a settlement belongs
     * to this ledger only when its id was derived from this mode.
     */
    private static final String MODE = "retract-cost-v1";
    /**
     * Compound in the player's persistent data that maps a retraction id string to the delta
     * already paid. It lets a retried finish reuse the recorded payment instead of paying again.
     */
    private static final String RECEIPTS = "GoeticLegacyRetractionCostAdjustments";

    private final RetractionCostStore store;
    private final StructureBlobStore blobs;

    public RetractionSoulCosts(Path worldRoot, StructureBlobStore blobs) {
        this.store = new RetractionCostStore(worldRoot);
        this.blobs = blobs;
    }

    /**
     * With mayCreate true, a fresh quote is always computed and saved, replacing any stored one
     * once its identity matches. With mayCreate false, a stored quote must already exist. Either
     * way the result carries minus EstimatedCost.
     */
    public SoulSettlement quote(ServerPlayer actor, BlueprintRecord blueprint, UUID retractionId,
                                boolean mayCreate) throws IOException {
        CompoundTag quote = load(retractionId);
        // Checked before anything is overwritten, so a quote held by another actor or blueprint
        // under the same id raises instead of being replaced.
        if (quote != null) validateIdentity(quote, actor.m_20148_(), blueprint.blueprintId());
        if (quote == null || mayCreate) {
            if (!mayCreate) throw new IOException("accepted retraction quote is missing: " + retractionId);
            long blocks = blockCount(blueprint.structure());
            // When m_7500_ is true the unit price is zero, so the estimated and final costs both
            // come out as 0.
            double unit = actor.m_7500_() ? 0.0D : PrefabStructureDeployer.soulCostPerBlock();
            int cap = PrefabStructureDeployer.capSoulCost(actor, Integer.MAX_VALUE);
            quote = new CompoundTag();
            quote.m_128405_("FormatVersion", 1);
            quote.m_128362_("RetractionId", retractionId);
            quote.m_128362_("ActorId", actor.m_20148_());
            quote.m_128362_("BlueprintId", blueprint.blueprintId());
            quote.m_128356_("BlueprintRevision", blueprint.revision());
            quote.m_128347_("UnitPrice", unit);
            quote.m_128405_("CostCap", cap);
            quote.m_128356_("EstimatedBlocks", blocks);
            // Example: 1000 blocks at a unit price of 0.25 gives ceil(250) = 250; with a cap of
            // 200 the stored cost is 200.
            quote.m_128405_("EstimatedCost", cost(blocks, unit, cap));
            save(retractionId, quote);
        }
        validateIdentity(quote, actor.m_20148_(), blueprint.blueprintId());
        // A reloaded quote is bound to the revision it was priced for, so a changed blueprint
        // revision is rejected rather than reused.
        if (quote.m_128454_("BlueprintRevision") != blueprint.revision()) {
            throw new IOException("retraction quote revision changed");
        }
        return initial(retractionId, quote);
    }

    public static boolean applies(UUID retractionId, SoulSettlement settlement) {
        return settlementId(retractionId).equals(settlement.settlementId());
    }

    public static UUID settlementId(UUID retractionId) {
        return PrefabRequestIdentity.settlement(MODE, retractionId);
    }

    /**
     * Settlements from other modes pass without checks. Otherwise the settlement must equal the
     * one rebuilt from the stored quote.
     */
    public void validate(UUID retractionId, UUID actorId, UUID blueprintId, SoulSettlement settlement)
            throws IOException {
        if (!applies(retractionId, settlement)) return;
        CompoundTag quote = require(retractionId);
        validateIdentity(quote, actorId, blueprintId);
        if (!initial(retractionId, quote).equals(settlement)) {
            throw new IOException("retraction quote changed");
        }
    }

    /**
     * Returns false only when the quote is not yet settled and no actor is given, so the caller
     * can retry later. A settlement outside this ledger, or a quote already settled, returns true
     * without any payment.
     */
    public boolean finish(UUID retractionId, UUID actorId, UUID blueprintId, SoulSettlement settlement,
                          StructureRef restoredState, ServerPlayer actor) throws IOException {
        if (!applies(retractionId, settlement)) return true;
        validate(retractionId, actorId, blueprintId, settlement);
        CompoundTag quote = require(retractionId);
        if (quote.m_128471_("FinalSettled")) return true;
        if (actor == null) return false;
        if (!actor.m_20148_().equals(actorId)) throw new IOException("wrong retraction cost actor");
        // Only manifest and blob references yield a Result string; any other restored state is
        // rejected before pricing.
        String result = restoredState instanceof StructureRef.Manifest manifest
                ? "manifest/" + manifest.blobId()
                : restoredState instanceof StructureRef.Blob blob ? "blob/" + blob.blobId() : "";
        if (result.isEmpty()) throw new IOException("retraction cost result is not captured content");
        // The final price is computed once. On a retry the restored content must give the same
        // Result, so the cost cannot be recomputed from different content.
        if (!quote.m_128425_("FinalCost", 3)) {
            long blocks = blockCount(restoredState);
            int cost = cost(blocks, quote.m_128459_("UnitPrice"), quote.m_128451_("CostCap"));
            quote.m_128356_("FinalBlocks", blocks);
            quote.m_128405_("FinalCost", cost);
            // A positive delta is a refund and a negative one is an extra charge. Example:
            // estimated 200 and final 150 gives +50; estimated 100 and final 130 gives -30.
            quote.m_128405_("FinalDelta", quote.m_128451_("EstimatedCost") - cost);
            quote.m_128359_("Result", result);
            save(retractionId, quote);
        } else if (!result.equals(quote.m_128461_("Result"))) {
            throw new IOException("retraction cost result changed");
        }

        CompoundTag receipts = actor.getPersistentData().m_128469_(RECEIPTS);
        String key = retractionId.toString();
        int paidDelta;
        // A receipt means an earlier attempt already moved energy. It is reused and checked
        // instead of moving energy a second time.
        if (receipts.m_128425_(key, 3)) {
            paidDelta = receipts.m_128451_(key);
            validatePaidDelta(quote.m_128451_("FinalDelta"), paidDelta);
        } else {
            int delta = quote.m_128451_("FinalDelta");
            // Refunds are paid in full, while charges are limited to the energy available, clamped
            // at zero. Example: a delta of -30 with 10 available pays -10; with none available it
            // pays 0.
            paidDelta = delta >= 0 ? delta : -Math.min(-delta,
                    Math.max(0, GoetySoulEnergyHelper.getAvailableSoulEnergy(actor)));
            if (paidDelta < 0) {
                GoetySoulEnergyHelper.consumeSoulEnergy(actor, -paidDelta);
            } else if (paidDelta > 0) {
                GoetySoulEnergyHelper.addSoulEnergy(actor, paidDelta);
            }
            receipts.m_128405_(key, paidDelta);
            actor.getPersistentData().m_128365_(RECEIPTS, receipts);
        }
        // The quote is saved as settled only after the receipt exists, so a failed save leads on
        // retry to the receipt branch above.
        quote.m_128405_("FinalPaidDelta", paidDelta);
        quote.m_128379_("FinalSettled", true);
        save(retractionId, quote);
        return true;
    }

    /**
     * For manifests, the piece counts are summed with Math.addExact, which throws
     * ArithmeticException on long overflow. Any other reference is resolved to template NBT and
     * counted by countNbt.
     */
    private long blockCount(StructureRef restoredState) throws IOException {
        if (restoredState instanceof StructureRef.Manifest manifest) {
            long count = 0L;
            for (StructurePiece piece : new StructureBundleImporter(blobs).load(manifest).pieces()) {
                count = Math.addExact(count, piece.blockCount());
            }
            return count;
        }
        return countNbt(DeployJobPreparer.resolve(restoredState,
                PrefabTemplateManager.getInstance(), blobs));
    }

    /**
     * Counts every entry in the blocks list whose palette Name is not one of the three air names.
     * Missing lists or an out-of-range state index throw instead of yielding a partial count.
     */
    private static long countNbt(CompoundTag nbt) throws IOException {
        if (nbt == null || !nbt.m_128425_("blocks", 9)
                || !nbt.m_128425_("palette", 9)) {
            throw new IOException("missing retraction block data");
        }
        ListTag palette = nbt.m_128437_("palette", 10);
        ListTag blocks = nbt.m_128437_("blocks", 10);
        long count = 0L;
        for (int i = 0; i < blocks.size(); i++) {
            int state = blocks.m_128728_(i).m_128451_("state");
            if (state < 0 || state >= palette.size()) throw new IOException("invalid retraction palette index");
            String name = palette.m_128728_(state).m_128461_("Name");
            if (!name.equals("minecraft:air") && !name.equals("minecraft:cave_air")
                    && !name.equals("minecraft:void_air")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rounds blocks × unit up, clamps the result to Integer.MAX_VALUE and then to the cap.
     * Example: 3 blocks at 0.4 gives ceil(1.2) = 2. Negative or non-finite inputs throw.
     */
    private static int cost(long blocks, double unit, int cap) throws IOException {
        if (blocks < 0L || !Double.isFinite(unit) || unit < 0.0D || cap < 0) {
            throw new IOException("invalid retraction price");
        }
        return (int) Math.min(cap, Math.min(Integer.MAX_VALUE, Math.ceil(blocks * unit)));
    }

    /**
     * The initial settlement charges the full estimate up front; finish later settles the
     * difference.
     */
    private static SoulSettlement initial(UUID retractionId, CompoundTag quote) {
        return new SoulSettlement(PrefabRequestIdentity.settlement(MODE, retractionId),
                -quote.m_128451_("EstimatedCost"));
    }

    /**
     * A refund must match finalDelta exactly. A charge may be partial, so it must lie between
     * finalDelta and 0.
     */
    private static void validatePaidDelta(int finalDelta, int paidDelta) throws IOException {
        if (finalDelta >= 0 ? paidDelta != finalDelta : paidDelta < finalDelta || paidDelta > 0) {
            throw new IOException("invalid retraction adjustment receipt");
        }
    }

    private static void validateIdentity(CompoundTag quote, UUID actorId, UUID blueprintId) throws IOException {
        if (!actorId.equals(quote.m_128342_("ActorId")) || !blueprintId.equals(quote.m_128342_("BlueprintId"))) {
            throw new IOException("retraction quote identity collision");
        }
    }

    /**
     * If any final field is present, all of them must be present and agree with a fresh cost
     * calculation. A settled quote must also carry a valid FinalPaidDelta. This rejects
     * half-finalised records.
     */
    private CompoundTag require(UUID retractionId) throws IOException {
        CompoundTag quote = load(retractionId);
        if (quote == null) throw new IOException("retraction quote is missing: " + retractionId);
        boolean finalized = quote.m_128441_("FinalCost") || quote.m_128441_("FinalBlocks")
                || quote.m_128441_("FinalDelta") || quote.m_128441_("Result")
                || quote.m_128471_("FinalSettled");
        if (finalized) {
            if (!quote.m_128425_("FinalBlocks", 4)
                    || !quote.m_128425_("FinalCost", 3)
                    || !quote.m_128425_("FinalDelta", 3)
                    || quote.m_128461_("Result").isBlank()
                    || quote.m_128451_("FinalCost") != cost(quote.m_128454_("FinalBlocks"),
                    quote.m_128459_("UnitPrice"), quote.m_128451_("CostCap"))
                    || quote.m_128451_("FinalDelta") != quote.m_128451_("EstimatedCost")
                    - quote.m_128451_("FinalCost")) {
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
     * Returns null when nothing is stored. A stored quote must have format 1, the same retraction
     * id, every typed field, and an EstimatedCost equal to the recomputed cost.
     */
    private CompoundTag load(UUID retractionId) throws IOException {
        CompoundTag quote = store.load(retractionId);
        if (quote == null) return null;
        if (quote.m_128451_("FormatVersion") != 1
                || !quote.m_128403_("RetractionId")
                || !retractionId.equals(quote.m_128342_("RetractionId"))
                || !quote.m_128403_("ActorId") || !quote.m_128403_("BlueprintId")
                || !quote.m_128425_("BlueprintRevision", 4)
                || !quote.m_128425_("UnitPrice", 6)
                || !quote.m_128425_("CostCap", 3)
                || !quote.m_128425_("EstimatedBlocks", 4)
                || !quote.m_128425_("EstimatedCost", 3)
                || quote.m_128451_("EstimatedCost") != cost(quote.m_128454_("EstimatedBlocks"),
                quote.m_128459_("UnitPrice"), quote.m_128451_("CostCap"))) {
            throw new IOException("invalid retraction quote: " + retractionId);
        }
        return quote;
    }

    private void save(UUID retractionId, CompoundTag quote) throws IOException {
        store.save(retractionId, quote);
    }
}
