package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.storage.BlueprintProjectionSettlementStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private final StructureBlobStore blobs;
    private final DeploymentOperationStore operations;
    private final BlueprintProjectionSettlementStore projectionSettlements;

    @Nullable
    private UUID repairBlueprint(ServerLevel level, ItemStack stack, BlueprintRegistry registry) {
        UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        if (id == null) {
            return null;
        }
        BlueprintRecord record = registry.get(id);
        if (record == null) {
            LOGGER.warn("[PrefabBlueprintSync] Carried blueprint references missing authority record: dimension={}, blueprint={}",
                    level.m_46472_().m_135782_(), BlueprintItemDiagnostics.summarize(stack));
            return null;
        }
        // A captured blob blueprint whose item still carries starter marks gets starter traits
        // rebuilt from the item. The starter mark may stand alone. The one-use mark only counts
        // when a template name is present.
        if (record.traits().origin() == BlueprintOrigin.CAPTURED
                && record.structure() instanceof StructureRef.Blob
                && (PrefabBlueprintItem.isStarter(stack)
                || PrefabBlueprintItem.isOneUse(stack) && !PrefabBlueprintItem.getTemplateName(stack).isBlank())) {
            String templateName = PrefabBlueprintItem.getTemplateName(stack);
            BlueprintTraits recoveredTraits = BlueprintTraits.starter(
                    templateName,
                    PrefabBlueprintItem.isOneUse(stack));
            // The update is conditional on the revision that was read. If another writer got in
            // first, the record is reloaded and its traits are used as they now stand. A null
            // after reloading means the record is gone.
            if (registry.compareAndSet(record.revision(), record.withTraits(recoveredTraits))) {
                record = registry.get(id);
                LOGGER.info("[PrefabBlueprintSync] Recovered legacy starter traits: blueprintId={}, template={}, oneUse={}",
                        id, templateName, recoveredTraits.oneUse());
            } else {
                record = registry.get(id);
            }
            if (record == null) {
                return null;
            }
        }
        String before = BlueprintItemDiagnostics.summarize(stack);
        CompoundTag structure = null;
        if (record.structure() instanceof StructureRef.Blob blob) {
            try {
                structure = blobs.get(blob);
            } catch (IOException exception) {
                LOGGER.error("Could not project blueprint {} from blob {}", id, blob.blobId(), exception);
                return null;
            }
            if (structure == null) {
                return null;
            }
        } else if (record.structure() instanceof StructureRef.Manifest manifest) {
            try {
                structure = blobs.get(new StructureRef.Blob(manifest.blobId()));
            } catch (IOException exception) {
                LOGGER.error("Could not project blueprint {} from manifest {}",
                        id, manifest.blobId(), exception);
                return null;
            }
            if (structure == null) {
                LOGGER.error("Could not project blueprint {} because manifest {} is missing",
                        id, manifest.blobId());
                return null;
            }
        }
        try {
            BlueprintItemProjection.apply(stack, record, structure);
        } catch (IllegalArgumentException malformed) {
            LOGGER.error("Could not project blueprint {} because its {} metadata is malformed",
                    id, record.structure().getClass().getSimpleName(), malformed);
            return null;
        }
        String after = BlueprintItemDiagnostics.summarize(stack);
        if (!before.equals(after)) {
            LOGGER.debug("[PrefabBlueprintSync] Applied authority projection: origin={}, structureType={}, lifecycle={}, before=[{}], after=[{}]",
                    record.traits().origin(), record.structure().getClass().getSimpleName(),
                    record.lifecycle(), before, after);
        }
        // This check only warns. The id is still returned, so the blueprint counts as repaired.
        if (record.structure() instanceof StructureRef.Manifest) {
            CompoundTag tag = stack.m_41783_();
            boolean missingLegacyProjection = tag == null
                    || tag.m_128461_("SourceType").isBlank()
                    || tag.m_128451_("SizeX") <= 0
                    || tag.m_128451_("SizeY") <= 0
                    || tag.m_128451_("SizeZ") <= 0;
            if (missingLegacyProjection) {
                LOGGER.warn("[PrefabBlueprintSync] Manifest authority projection remained incomplete after loading its metadata: blueprint={}", after);
            }
        }
        return id;
    }

    private List<BlueprintProjectionSettlement> pendingProjections(UUID actorId) {
        try {
            return projectionSettlements.pendingFor(actorId);
        } catch (IOException exception) {
            LOGGER.error("[PrefabBlueprintSync] Could not read pending item projections for actor {}", actorId, exception);
            return List.of();
        }
    }

    /**
     * Only main inventory stacks and the offhand are scanned. Each carrier adds at most one
     * blueprint: either itself or the one nested in a staff.
     */
    private static ProjectionScan scanPlayerBlueprints(ServerPlayer player, UUID targetId) {
        int total = 0;
        int matching = 0;
        int withoutId = 0;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            ProjectionScan one = scanCarrier(carrier, targetId);
            total += one.totalBlueprints();
            matching += one.matching();
            withoutId += one.withoutId();
        }
        ProjectionScan offhand = scanCarrier(player.m_21206_(), targetId);
        return new ProjectionScan(
                total + offhand.totalBlueprints(),
                matching + offhand.matching(),
                withoutId + offhand.withoutId());
    }

    private static ProjectionScan scanCarrier(ItemStack carrier, UUID targetId) {
        ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem
                ? carrier : nestedBlueprint(carrier);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            return new ProjectionScan(0, 0, 0);
        }
        // A blueprint without an id is counted in total and withoutId, never in matching.
        UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        return new ProjectionScan(
                1,
                targetId.equals(id) ? 1 : 0,
                id == null ? 1 : 0);
    }

    private static boolean carrierContainsBlueprint(ItemStack carrier, UUID targetId) {
        ItemStack blueprint = carrier.m_41720_() instanceof PrefabBlueprintItem
                ? carrier : nestedBlueprint(carrier);
        return blueprint.m_41720_() instanceof PrefabBlueprintItem
                && targetId.equals(LegacyBlueprintMigrator.getBlueprintId(blueprint));
    }

    private record ProjectionScan(int totalBlueprints, int matching, int withoutId) {}

    private void ensureProjectionPending(PrefabJobRecord job) {
        try {
            BlueprintProjectionSettlement current = projectionSettlements.load(job.blueprintId());
            // A settlement is only replaced when it belongs to another job. For the same job the
            // stored state is kept, even if it is already applied.
            if (current == null || !current.jobId().equals(job.jobId())) {
                projectionSettlements.save(new BlueprintProjectionSettlement(
                        job.blueprintId(), job.jobId(), job.actorId(),
                        BlueprintProjectionSettlement.State.PENDING));
            }
        } catch (IOException exception) {
            LOGGER.error("Could not persist pending item projection for blueprint {}", job.blueprintId(), exception);
        }
    }

    private void settleRepairedProjections(@Nullable UUID actorId, Set<UUID> repaired) {
        if (repaired.isEmpty()) {
            return;
        }
        try {
            // With an actor, only that actor's pending settlements are settled. Without one, each
            // repaired id is loaded directly and settled only if it is still pending.
            if (actorId != null) {
                for (BlueprintProjectionSettlement pending : projectionSettlements.pendingFor(actorId)) {
                    if (repaired.contains(pending.blueprintId())) {
                        projectionSettlements.save(pending.applied());
                    }
                }
            } else {
                for (UUID id : repaired) {
                    BlueprintProjectionSettlement pending = projectionSettlements.load(id);
                    if (pending != null
                            && pending.state() == BlueprintProjectionSettlement.State.PENDING) {
                        projectionSettlements.save(pending.applied());
                    }
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Could not settle repaired blueprint projections {}", repaired, exception);
        }
    }

    private static ItemStack nestedBlueprint(ItemStack carrier) {
        if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            return ItemStack.f_41583_;
        }
        return VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
    }

    private static void markCarrierDirty(ItemStack carrier) {
        CompoundTag tag = carrier.m_41784_();
        // The flag flips on every call, so the carrier's tag always differs from its previous
        // value. A change made only to the nested blueprint therefore also changes the carrier.
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    /**
     * Unlike the manifest path, every matching one-use stack loses one item. A staff carrier is
     * checked both as itself and for its nested blueprint. The offhand is only checked directly.
     */
    private static void consumeOneUseBlueprints(ServerPlayer player, UUID blueprintId) {
        boolean consumed = false;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeOneUse(carrier, blueprintId)) {
                consumed = true;
            }
            ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_() && consumeOneUse(nested, blueprintId)) {
                markCarrierDirty(carrier);
                consumed = true;
            }
        }
        if (consumeOneUse(player.m_21206_(), blueprintId)) {
            consumed = true;
        }
        if (consumed) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        }
    }

    private static boolean consumeOneUse(ItemStack stack, UUID blueprintId) {
        if (stack.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            stack.m_41774_(1);
            return true;
        }
        return false;
    }

    public boolean consumeManifestOneUseNow(
            ServerPlayer player, DeploymentOperationRecord operation) {
        return consumeManifestOneUse(player, operation);
    }

    private static boolean consumeManifestOneUse(
            ServerPlayer player, DeploymentOperationRecord operation) {
        // Tag type 8 is string. Each entry is an operation id whose one-use blueprint was already
        // taken. This makes the method idempotent: a repeated call for the same operation returns
        // true and consumes nothing more.
        ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestBlueprintConsumptions", 8);
        String receipt = operation.operationId().toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (receipt.equals(receipts.m_128778_(i))) {
                return true;
            }
        }
        boolean consumed = false;
        ItemStack consumedCopy = ItemStack.f_41583_;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            if (matchesOneUse(carrier, operation.blueprintId())) {
                // Copy before shrinking, because shrinking a stack of one leaves it empty and a
                // later copy would be empty. The copy goes into the refund receipt below.
                consumedCopy = carrier.m_255036_(1);
                carrier.m_41774_(1);
                consumed = true;
                // Only one item is consumed per operation. The search order is main inventory
                // stacks, then a blueprint nested in a staff, then the offhand.
                break;
            }
            ItemStack nested = nestedBlueprint(carrier);
            if (nested.m_41619_() || !matchesOneUse(nested, operation.blueprintId())) {
                continue;
            }
            consumedCopy = nested.m_255036_(1);
            nested.m_41774_(1);
            markCarrierDirty(carrier);
            consumed = true;
            break;
        }
        if (!consumed && matchesOneUse(player.m_21206_(), operation.blueprintId())) {
            consumedCopy = player.m_21206_().m_255036_(1);
            player.m_21206_().m_41774_(1);
            consumed = true;
        }
        if (!consumed) {
            return false;
        }

        // Tag type 10 is compound. The consumed copy is stored under the operation id so a later
        // retraction can return the exact stack. It is written before the consumption receipt.
        ListTag itemReceipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        CompoundTag itemReceipt = new CompoundTag();
        itemReceipt.m_128362_("OperationId", operation.operationId());
        itemReceipt.m_128365_("Stack", consumedCopy.m_41739_(new CompoundTag()));
        itemReceipts.add(itemReceipt);
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestConsumedItems", itemReceipts);
        receipts.add(StringTag.m_129297_(receipt));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestBlueprintConsumptions", receipts);
        player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        return true;
    }

    private static boolean matchesOneUse(ItemStack stack, UUID blueprintId) {
        return stack.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack));
    }

    private static void refundConsumedOneUse(
            ServerPlayer player, ManifestRetractionRecord retraction) {
        refundConsumedOneUse(player, retraction.deploymentOperationId());
    }

    private static void refundConsumedOneUse(ServerPlayer player, UUID operationId) {
        ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        // Only the first entry for the operation is refunded and removed. The entry is removed
        // even when its stored stack is empty.
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Stack"));
                // If the inventory cannot take the stack, it is dropped for the player instead, so
                // the refund is not lost.
                if (!stack.m_41619_()
                        && !player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
                entries.remove(i);
                player.getPersistentData().m_128365_(
                        "GoeticLegacyManifestConsumedItems", entries);
                return;
            }
        }
    }

    private static void refundConsumedOneUseOnce(
            ServerPlayer player, ManifestRetractionRecord retraction) throws IOException {
        refundConsumedOneUseOnce(player, retraction.deploymentOperationId(), retraction.blueprintId());
    }

    private static void refundConsumedOneUseOnce(
            ServerPlayer player, UUID operationId, UUID blueprintId) throws IOException {
        // Operation ids that have already been refunded. They keep a retraction from returning the
        // same blueprint twice.
        ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumptionRefunds", 8);
        String id = operationId.toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (id.equals(receipts.m_128778_(i))) {
                return;
            }
        }
        ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        // Exactly one consumed-item entry may match. A second match throws without refunding or
        // writing a receipt, which leaves both entries in place.
        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                if (found >= 0) {
                    throw new IOException("Duplicate consumed blueprint payload; retained for review");
                }
                found = i;
            }
        }
        // With no stored stack there is nothing to refund. No receipt is written, so a later call
        // can still refund once an entry exists.
        if (found < 0) {
            return;
        }
        ItemStack stack = ItemStack.m_41712_(entries.m_128728_(found).m_128469_("Stack"));
        // The stored stack must be a single one-use blueprint with the retraction's blueprint id.
        // Anything else throws and leaves the entry in place.
        if (stack.m_41613_() != 1 || !matchesOneUse(stack, blueprintId)) {
            throw new IOException("Consumed blueprint payload identity mismatch; retained for review");
        }
        // The refund happens before the refund receipt is added. A failure between the two steps
        // therefore cannot leave a receipt with no item returned.
        refundConsumedOneUse(player, operationId);
        receipts.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestConsumptionRefunds", receipts);
    }

    private boolean isRollbackRetraction(ManifestRetractionRecord retraction) {
        DeploymentOperationRecord operation = legacyRetractionSource(retraction);
        return operation != null
                && (operation.phase() == DeploymentOperationPhase.ROLLING_BACK
                || operation.phase() == DeploymentOperationPhase.ROLLED_BACK);
    }

    @Nullable
    private DeploymentOperationRecord legacyRetractionSource(ManifestRetractionRecord retraction) {
        // Only a retraction without a current deployment falls back to its operation record. A
        // retraction with a current deployment never counts as a rollback.
        return retraction.currentDeployment() == null
                ? operations.getById(retraction.deploymentOperationId())
                : null;
    }

    @Nullable
    private BoundingBox retractionBounds(ManifestRetractionRecord retraction) {
        if (retraction.currentDeployment() != null) {
            return retraction.currentDeployment().bounds();
        }
        DeploymentOperationRecord source = legacyRetractionSource(retraction);
        return source == null ? null : StructureBounds.transformed(source.transform());
    }

    private static BlockPos retractionVisualCenter(
            ManifestRetractionRecord retraction,
            @Nullable DeploymentOperationRecord source) {
        // The bounds centre is used when a current deployment exists. Otherwise the centre comes
        // from the source operation, which may be null.
        return retraction.currentDeployment() != null
                ? retraction.currentDeployment().bounds().m_162394_()
                : visualCenter(source);
    }

    private static void consumeCommittedOneUseBlueprints(
            ServerPlayer player, BlueprintRegistry registry) {
        boolean consumed = false;
        for (ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeIfCommittedOneUse(carrier, registry)) {
                consumed = true;
            }
            ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_() && consumeIfCommittedOneUse(nested, registry)) {
                markCarrierDirty(carrier);
                consumed = true;
            }
        }
        if (consumeIfCommittedOneUse(player.m_21206_(), registry)) {
            consumed = true;
        }
        if (consumed) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        }
    }

    /**
     * A one-use blueprint is consumed only when its registry record is deployed. Stacks without an
     * id or without a record are left alone.
     */
    private static boolean consumeIfCommittedOneUse(
            ItemStack stack, BlueprintRegistry registry) {
        if (stack.m_41720_() instanceof PrefabBlueprintItem
                && PrefabBlueprintItem.isOneUse(stack)) {
            UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
            BlueprintRecord record = id == null ? null : registry.get(id);
            if (record != null && record.lifecycle() == BlueprintLifecycle.DEPLOYED) {
                stack.m_41774_(1);
                return true;
            }
            return false;
        }
        return false;
    }

    private static void sendDeployVisuals(
            ServerLevel level, PlacementPlan plan, int fromCursor, int toCursor) {
        // Cursors are clamped to the block list, and the range is empty when to is not past from.
        // For example, with 10 blocks, -3..15 plays 0..10 and 8..5 plays nothing.
        int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        for (int i = from; i < to; i++) {
            PlannedBlock block = plan.blocks().get(i);
            sendNear(level, block.worldPos(), new PacketBlockPlaceAnimation(
                    block.worldPos(), Block.m_49956_(block.state()), 6));
            level.m_8767_((SimpleParticleType) ModParticles.SUMMON.get(),
                    block.worldPos().m_123341_() + 0.5D,
                    block.worldPos().m_123342_() + 0.5D,
                    block.worldPos().m_123343_() + 0.5D,
                    1, 0.2D, 0.2D, 0.2D, 0.01D);
            level.m_8767_(new MagicSmokeParticleOption(
                            13404415, 5911203, 30, 0.2F, -0.05F),
                    block.worldPos().m_123341_() + 0.5D,
                    block.worldPos().m_123342_() + 0.3D,
                    block.worldPos().m_123343_() + 0.5D,
                    0, 0.0D, 0.0D, 0.0D, 0.0D);
            // Roughly a third of placed blocks play the debris sound, with pitch from 1.0 to 1.2.
            if (level.f_46441_.m_188501_() < 0.33F) {
                level.m_5594_(null, block.worldPos(), (SoundEvent) ModSounds.DIRT_DEBRIS.get(),
                        SoundSource.BLOCKS, 0.4F, 1.0F + level.f_46441_.m_188501_() * 0.2F);
            }
            // Roughly one block in twenty plays the wave sound, with pitch from 0.9 to 1.2.
            if (level.f_46441_.m_188501_() < 0.05F) {
                level.m_5594_(null, block.worldPos(), (SoundEvent) ModSounds.RADIANCE_WAVE.get(),
                        SoundSource.BLOCKS, 0.45F, 0.9F + level.f_46441_.m_188501_() * 0.3F);
            }
        }
    }
}
