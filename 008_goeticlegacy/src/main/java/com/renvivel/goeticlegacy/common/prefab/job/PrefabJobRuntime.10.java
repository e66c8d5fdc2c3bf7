package com.renvivel.goeticlegacy.common.prefab.job;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.particle.AbsorbTrailParticleOption;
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
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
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
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
   private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private final StructureBlobStore blobs;
    private final DeploymentOperationStore operations;
    private final BlueprintProjectionSettlementStore projectionSettlements;

    @Nullable
    private UUID repairBlueprint(final ServerLevel level, final ItemStack stack, final BlueprintRegistry registry) {
        final UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        if (id == null) {
            return null;
        }
        BlueprintRecord record = registry.get(id);
        if (record == null) {
            PrefabJobRuntime.LOGGER.warn(
                    "[PrefabBlueprintSync] Carried blueprint references missing authority record: dimension={}, blueprint={}",
                    level.m_46472_().m_135782_(),
                    BlueprintItemDiagnostics.summarize(stack));
            return null;
        }
        // && binds tighter than ||. A starter item qualifies on its own, but a one-use item needs
        // a non-blank template name. Only captured records stored as a Blob are rewritten.
        if (record.traits().origin() == BlueprintOrigin.CAPTURED
                && record.structure() instanceof StructureRef.Blob
                && (PrefabBlueprintItem.isStarter(stack)
                        || PrefabBlueprintItem.isOneUse(stack)
                                && !PrefabBlueprintItem.getTemplateName(stack).isBlank())) {
            final String templateName = PrefabBlueprintItem.getTemplateName(stack);
            final BlueprintTraits recoveredTraits = BlueprintTraits.starter(
                    templateName, PrefabBlueprintItem.isOneUse(stack));
            // The revision check makes this a compare-and-set. If another writer got there first,
            // the record is reloaded either way and may since have disappeared.
            if (registry.compareAndSet(record.revision(), record.withTraits(recoveredTraits))) {
                record = registry.get(id);
                PrefabJobRuntime.LOGGER.info(
                        "[PrefabBlueprintSync] Recovered legacy starter traits: blueprintId={}, template={}, oneUse={}",
                        id,
                        templateName,
                        recoveredTraits.oneUse());
            } else {
                record = registry.get(id);
            }
            if (record == null) {
                return null;
            }
        }
        // The before and after summaries exist only so the debug line is logged when projection
        // actually changed the stack.
        final String before = BlueprintItemDiagnostics.summarize(stack);
        // Structure stays null when the record is neither a Blob nor a Manifest, and apply then
        // receives null.
        CompoundTag structure = null;
        if (record.structure() instanceof StructureRef.Blob blob) {
            try {
                structure = blobs.get(blob);
            } catch (IOException e) {
                PrefabJobRuntime.LOGGER.error("Could not project blueprint {} from blob {}", id, blob.blobId(), e);
                return null;
            }
            // A missing blob returns null without logging, unlike the manifest branch below.
            if (structure == null) {
                return null;
            }
        } else if (record.structure() instanceof StructureRef.Manifest manifest) {
            try {
                structure = blobs.get(new StructureRef.Blob(manifest.blobId()));
            } catch (IOException e) {
                PrefabJobRuntime.LOGGER.error("Could not project blueprint {} from manifest {}", id, manifest.blobId(), e);
                return null;
            }
            if (structure == null) {
                PrefabJobRuntime.LOGGER.error("Could not project blueprint {} because manifest {} is missing",
                        id, manifest.blobId());
                return null;
            }
        }
        try {
            BlueprintItemProjection.apply(stack, record, structure);
        } catch (IllegalArgumentException malformed) {
            PrefabJobRuntime.LOGGER.error(
                    "Could not project blueprint {} because its {} metadata is malformed",
                    id,
                    record.structure().getClass().getSimpleName(),
                    malformed);
            return null;
        }
        final String after = BlueprintItemDiagnostics.summarize(stack);
        if (!before.equals(after)) {
            PrefabJobRuntime.LOGGER.debug(
                    "[PrefabBlueprintSync] Applied authority projection: origin={}, structureType={}, lifecycle={}, before=[{}], after=[{}]",
                    record.traits().origin(),
                    record.structure().getClass().getSimpleName(),
                    record.lifecycle(),
                    before,
                    after);
        }
        // For manifests, the legacy tag fields are checked after projection. An incomplete result
        // is only warned about, and the id is still returned.
        if (record.structure() instanceof StructureRef.Manifest) {
            final CompoundTag persistedTag = stack.m_41783_();
            final boolean missingLegacyProjection = persistedTag == null
                            || persistedTag.m_128461_("SourceType").isBlank()
                            || persistedTag.m_128451_("SizeX") <= 0
                            || persistedTag.m_128451_("SizeY") <= 0
                            || persistedTag.m_128451_("SizeZ") <= 0;
            if (missingLegacyProjection) {
                PrefabJobRuntime.LOGGER.warn(
                        "[PrefabBlueprintSync] Manifest authority projection remained incomplete after loading its metadata: blueprint={}",
                        after);
            }
        }
        return id;
    }

    /**
     * A read failure yields an empty list, so callers see nothing pending rather than an error.
     */
    private List<BlueprintProjectionSettlement> pendingProjections(final UUID actorId) {
        try {
            return this.projectionSettlements.pendingFor(actorId);
        } catch (IOException exception) {
            PrefabJobRuntime.LOGGER.error(
                    "[PrefabBlueprintSync] Could not read pending item projections for actor {}",
                    actorId,
                    exception);
            return List.of();
        }
    }

    /**
     * Counts blueprints across every stack in f_35974_ plus the offhand. Each carrier contributes
     * at most one blueprint, either itself or the one nested in a VoidShapingStaff.
     */
    private static ProjectionScan scanPlayerBlueprints(
            final ServerPlayer player,
            final UUID targetId) {
        int total = 0;
        int matching = 0;
        int withoutId = 0;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            final ProjectionScan one = scanCarrier(carrier, targetId);
            total += one.totalBlueprints();
            matching += one.matching();
            withoutId += one.withoutId();
        }
        final ProjectionScan offhand = scanCarrier(player.m_21206_(), targetId);
        return new ProjectionScan(
                total + offhand.totalBlueprints(),
                matching + offhand.matching(),
                withoutId + offhand.withoutId());
    }

    private static ProjectionScan scanCarrier(
            final ItemStack carrier,
            final UUID targetId) {
        final ItemStack blueprint =
                carrier.m_41720_() instanceof PrefabBlueprintItem
                        ? carrier
                        : nestedBlueprint(carrier);
        if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
            return new ProjectionScan(0, 0, 0);
        }
        // A blueprint without an id counts toward withoutId and never toward matching.
        final UUID id = LegacyBlueprintMigrator.getBlueprintId(blueprint);
        return new ProjectionScan(
                1,
                targetId.equals(id) ? 1 : 0,
                id == null ? 1 : 0);
    }

    private static boolean carrierContainsBlueprint(
            final ItemStack carrier,
            final UUID targetId) {
        final ItemStack blueprint =
                carrier.m_41720_() instanceof PrefabBlueprintItem
                        ? carrier
                        : nestedBlueprint(carrier);
        return blueprint.m_41720_() instanceof PrefabBlueprintItem
                && targetId.equals(LegacyBlueprintMigrator.getBlueprintId(blueprint));
    }

    private record ProjectionScan(
            int totalBlueprints,
            int matching,
            int withoutId) {
    }

    /**
     * A settlement is rewritten as PENDING only when none exists or it belongs to a different job.
     * A second call for the same job keeps an already-applied state. Store failures are logged,
     * not thrown.
     */
    private void ensureProjectionPending(final PrefabJobRecord job) {
        try {
            final BlueprintProjectionSettlement current =
                    this.projectionSettlements.load(job.blueprintId());
            if (current == null || !current.jobId().equals(job.jobId())) {
                this.projectionSettlements.save(new BlueprintProjectionSettlement(
                        job.blueprintId(), job.jobId(), job.actorId(),
                        BlueprintProjectionSettlement.State.PENDING));
            }
        } catch (IOException exception) {
            PrefabJobRuntime.LOGGER.error(
                    "Could not persist pending item projection for blueprint {}",
                    job.blueprintId(), exception);
        }
    }

    /**
     * An empty set returns before touching the store. With an actor, only that actor's pending
     * settlements are marked applied. Without one, each repaired id is loaded and marked only if
     * it is still PENDING.
     */
    private void settleRepairedProjections(
            @Nullable final UUID actorId,
            final Set<UUID> repaired) {
        if (repaired.isEmpty()) {
            return;
        }
        try {
            if (actorId != null) {
                for (final BlueprintProjectionSettlement pending
                        : this.projectionSettlements.pendingFor(actorId)) {
                    if (repaired.contains(pending.blueprintId())) {
                        this.projectionSettlements.save(pending.applied());
                    }
                }
            } else {
                for (final UUID id : repaired) {
                    final BlueprintProjectionSettlement pending =
                            this.projectionSettlements.load(id);
                    if (pending != null
                            && pending.state() == BlueprintProjectionSettlement.State.PENDING) {
                        this.projectionSettlements.save(pending.applied());
                    }
                }
            }
        } catch (IOException exception) {
            PrefabJobRuntime.LOGGER.error(
                    "Could not settle repaired blueprint projections {}",
                    repaired, exception);
        }
    }

    /**
     * Only a VoidShapingStaff holds a nested blueprint. Any other item gives the empty stack.
     */
    private static ItemStack nestedBlueprint(final ItemStack carrier) {
        if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            return ItemStack.f_41583_;
        }
        return VoidShapingStaff.BlueprintSlotHandler.getBlueprint(carrier);
    }

    // Flips a flag on the carrier's tag so its changed nested contents get synced.
    private static void markCarrierDirty(final ItemStack carrier) {
        final CompoundTag tag = carrier.m_41784_();
        // Toggling rather than setting true guarantees the tag differs after every call, even when
        // the flag was already set.
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    /**
     * Unlike the manifest path, this takes one item from every matching one-use stack, not just
     * the first. The offhand's nested blueprint is not checked. The message is sent once however
     * many were taken.
     */
    private static void consumeOneUseBlueprints(final ServerPlayer player, final UUID blueprintId) {
        boolean consumed = false;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeOneUse(carrier, blueprintId)) {
                consumed = true;
            }
            final ItemStack nested = nestedBlueprint(carrier);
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

    private static boolean consumeOneUse(final ItemStack stack, final UUID blueprintId) {
        if (stack.m_41720_() instanceof PrefabBlueprintItem
                && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            stack.m_41774_(1);
            return true;
        }
        return false;
    }

    public boolean consumeManifestOneUseNow(
            final ServerPlayer player,
            final DeploymentOperationRecord operation) {
        return consumeManifestOneUse(player, operation);
    }

    /**
     * The receipt is checked before any inventory search, so a repeated call for the same
     * operation returns true without taking a second item. It also returns true when nothing was
     * taken this time.
     */
    private static boolean consumeManifestOneUse(
            final ServerPlayer player, final DeploymentOperationRecord operation) {
        // A receipt per operation keeps the consumption idempotent.
        final ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestBlueprintConsumptions", 8);
        final String receipt = operation.operationId().toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (receipt.equals(receipts.m_128778_(i))) {
                return true;
            }
        }
        boolean consumed = false;
        ItemStack consumedCopy = ItemStack.f_41583_;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            if (matchesOneUse(carrier, operation.blueprintId())) {
                // The one-item copy is taken before shrinking, so the saved payload never reflects
                // the reduced count. The loop stops at the first match: a main-inventory carrier,
                // then that carrier's nested blueprint, and only then the offhand.
                consumedCopy = carrier.m_255036_(1);
                carrier.m_41774_(1);
                consumed = true;
                break;
            }
            final ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_() && matchesOneUse(nested, operation.blueprintId())) {
                consumedCopy = nested.m_255036_(1);
                nested.m_41774_(1);
                markCarrierDirty(carrier);
                consumed = true;
                break;
            }
        }
        if (!consumed && matchesOneUse(player.m_21206_(), operation.blueprintId())) {
            consumedCopy = player.m_21206_().m_255036_(1);
            player.m_21206_().m_41774_(1);
            consumed = true;
        }
        // When nothing matched, no receipt is written, so a later call for the same operation can
        // still consume.
        if (!consumed) {
            return false;
        }
        // The item payload is saved before the operation receipt. A refund can then return the
        // exact stack that was taken. NBT list type 10 holds compounds and type 8 holds strings.
        final ListTag itemReceipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        final CompoundTag itemReceipt = new CompoundTag();
        itemReceipt.m_128362_("OperationId", operation.operationId());
        itemReceipt.m_128365_("Stack", consumedCopy.m_41739_(new CompoundTag()));
        itemReceipts.add(itemReceipt);
        // Writing the list back stores it even when the key was absent before this call.
        player.getPersistentData().m_128365_("GoeticLegacyManifestConsumedItems", itemReceipts);
        receipts.add(StringTag.m_129297_(receipt));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestBlueprintConsumptions", receipts);
        player.m_5661_(
                Component.m_237115_("message.goeticlegacy.prefab.starter_deployed"), true);
        return true;
    }

    private static boolean matchesOneUse(
            final ItemStack stack, final UUID blueprintId) {
        return stack.m_41720_() instanceof PrefabBlueprintItem
                && PrefabBlueprintItem.isOneUse(stack)
                && blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack));
    }

    private static void refundConsumedOneUse(
            final ServerPlayer player,
            final ManifestRetractionRecord retraction) {
        refundConsumedOneUse(player, retraction.deploymentOperationId());
    }

    /**
     * Only the first entry for the operation is handled. That entry is removed even when its stack
     * is empty. A stack the inventory cannot take goes to m_36176_ instead.
     */
    private static void refundConsumedOneUse(
            final ServerPlayer player, final UUID operationId) {
        final ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        for (int i = 0; i < entries.size(); i++) {
            final CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                final ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Stack"));
                if (!stack.m_41619_()
                        && !player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
                entries.remove(i);
                player.getPersistentData().m_128365_("GoeticLegacyManifestConsumedItems", entries);
                return;
            }
        }
    }

    private static void refundConsumedOneUseOnce(
            final ServerPlayer player,
            final ManifestRetractionRecord retraction)
            throws IOException {
        refundConsumedOneUseOnce(
                player, retraction.deploymentOperationId(), retraction.blueprintId());
    }

    /**
     * Refunds at most once per operation, guarded by a separate refund receipt list. Two payloads
     * for one operation, or a payload that does not match, throw and leave every list unchanged.
     * With no payload at all, it returns without writing a receipt.
     */
    private static void refundConsumedOneUseOnce(
            final ServerPlayer player,
            final UUID operationId,
            final UUID blueprintId)
            throws IOException {
        final ListTag receipts = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumptionRefunds", 8);
        final String id = operationId.toString();
        for (int i = 0; i < receipts.size(); i++) {
            if (id.equals(receipts.m_128778_(i))) {
                return;
            }
        }
        final ListTag entries = player.getPersistentData().m_128437_(
                "GoeticLegacyManifestConsumedItems", 10);
        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            final CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128403_("OperationId")
                    && entry.m_128342_("OperationId").equals(operationId)) {
                if (found >= 0) {
                    throw new IOException(
                            "Duplicate consumed blueprint payload; retained for review");
                }
                found = i;
            }
        }
        if (found < 0) {
            return;
        }
        final ItemStack stack = ItemStack.m_41712_(
                entries.m_128728_(found).m_128469_("Stack"));
        // The stored payload must be exactly one item, still be one-use and carry this blueprint
        // id. Anything else is refused rather than refunded.
        if (stack.m_41613_() != 1 || !matchesOneUse(stack, blueprintId)) {
            throw new IOException(
                    "Consumed blueprint payload identity mismatch; retained for review");
        }
        // The refund receipt is written only after the refund succeeds, so a failure above leaves
        // the operation refundable.
        refundConsumedOneUse(player, operationId);
        receipts.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(
                "GoeticLegacyManifestConsumptionRefunds", receipts);
    }

    /**
     * True only if a deployment operation with this id exists and is rolling back or already
     * rolled back. An unknown id gives false.
     */
    private boolean isRollbackRetraction(
            final ManifestRetractionRecord retraction) {
        return this.operations.all().stream()
                .filter(operation -> operation.operationId().equals(
                        retraction.deploymentOperationId()))
                .anyMatch(operation -> operation.phase()
                                == DeploymentOperationPhase.ROLLING_BACK
                        || operation.phase()
                                == DeploymentOperationPhase.ROLLED_BACK);
    }

    /**
     * Takes one item from every one-use blueprint whose registry record is DEPLOYED, whatever
     * blueprint it names.
     */
    private static void consumeCommittedOneUseBlueprints(
            final ServerPlayer player, final BlueprintRegistry registry) {
        boolean consumed = false;
        for (final ItemStack carrier : player.m_150109_().f_35974_) {
            if (consumeIfCommittedOneUse(carrier, registry)) {
                consumed = true;
            }
            final ItemStack nested = nestedBlueprint(carrier);
            if (!nested.m_41619_()
                    && consumeIfCommittedOneUse(nested, registry)) {
                markCarrierDirty(carrier);
                consumed = true;
            }
        }
        if (consumeIfCommittedOneUse(player.m_21206_(), registry)) {
            consumed = true;
        }
        if (consumed) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.prefab.starter_deployed"), true);
        }
    }

    private static boolean consumeIfCommittedOneUse(
            final ItemStack stack, final BlueprintRegistry registry) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)
                || !PrefabBlueprintItem.isOneUse(stack)) {
            return false;
        }
        final UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        // Stacks without an id, or whose record is missing, are left untouched.
        final BlueprintRecord record = id == null ? null : registry.get(id);
        if (record == null
                || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
            return false;
        }
        stack.m_41774_(1);
        return true;
    }

    /**
     * Cursors are clamped to the plan's block range, and to never falls below from. With 10
     * blocks, cursors -3 and 15 cover 0..10, while 7 and 4 cover nothing.
     */
    private static void sendDeployVisuals(final ServerLevel level, final PlacementPlan plan, final int fromCursor, final int toCursor) {
        final int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        final int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        for (int i = from; i < to; i++) {
            final PlannedBlock block = plan.blocks().get(i);
            PrefabJobRuntime.sendNear(
                    level,
                    block.worldPos(),
                    new PacketBlockPlaceAnimation(block.worldPos(), Block.m_49956_(block.state()), 6)
            );
            level.m_8767_(
                    (SimpleParticleType)ModParticles.SUMMON.get(),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.5,
                    block.worldPos().m_123343_() + 0.5,
                    1,
                    0.2,
                    0.2,
                    0.2,
                    0.01
            );
            level.m_8767_(
                    new MagicSmokeParticleOption(13404415, 5911203, 30, 0.2F, -0.05F),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.3,
                    block.worldPos().m_123343_() + 0.5,
                    0,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
            // Each sound uses its own random roll. About a third of blocks get debris at pitch
            // 1.0–1.2, and about one in twenty get the wave at pitch 0.9–1.2.
            if (level.f_46441_.m_188501_() < 0.33F) {
                level.m_5594_(
                        null,
                        block.worldPos(),
                        (SoundEvent)ModSounds.DIRT_DEBRIS.get(),
                        SoundSource.BLOCKS,
                        0.4F,
                        1.0F + level.f_46441_.m_188501_() * 0.2F
                );
            }

            if (level.f_46441_.m_188501_() < 0.05F) {
                level.m_5594_(
                        null,
                        block.worldPos(),
                        (SoundEvent)ModSounds.RADIANCE_WAVE.get(),
                        SoundSource.BLOCKS,
                        0.45F,
                        0.9F + level.f_46441_.m_188501_() * 0.3F
                );
            }
        }
    }

    private static void sendRetractVisuals(final ServerLevel level, final PlacementPlan plan, final int fromCursor, final int toCursor) {
        final int from = Math.max(0, Math.min(fromCursor, plan.blocks().size()));
        final int to = Math.max(from, Math.min(toCursor, plan.blocks().size()));
        // The bounds' midpoint is the point retract trails are drawn toward. X and Z get +0.5 to
        // reach block centres, but Y does not. Bounds of 0..4 on X give 2.5.
        final double centerX = (plan.bounds().m_162395_() + plan.bounds().m_162399_()) / 2.0 + 0.5;
        final double centerY = (plan.bounds().m_162396_() + plan.bounds().m_162400_()) / 2.0;
        final double centerZ = (plan.bounds().m_162398_() + plan.bounds().m_162401_()) / 2.0 + 0.5;
        for (int i = from; i < to; i++) {
            final PlannedBlock block = plan.blocks().get(i);
            PrefabJobRuntime.sendNear(
                    level,
                    block.worldPos(),
                    new PacketBlockRetractAnimation(block.worldPos(), Block.m_49956_(block.state()), 8)
            );
            level.m_8767_(
                    (SimpleParticleType)ModParticles.SUMMON.get(),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.5,
                    block.worldPos().m_123343_() + 0.5,
                    3,
                    0.25,
                    0.25,
                    0.25,
                    0.04
            );
            level.m_8767_(
                    new AbsorbTrailParticleOption(new Vec3(centerX, centerY, centerZ), 6684876, 20),
                    block.worldPos().m_123341_() + 0.5,
                    block.worldPos().m_123342_() + 0.5,
                    block.worldPos().m_123343_() + 0.5,
                    0,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
            // Debris plays for every retracted block at pitch 0.7–0.85. Wind is added for about a
            // quarter of them at pitch 1.3–1.6.
            level.m_5594_(
                    null, block.worldPos(), (SoundEvent)ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS, 0.35F, 0.7F + level.f_46441_.m_188501_() * 0.15F
            );
            if (level.f_46441_.m_188501_() < 0.25F) {
                level.m_5594_(
                        null,
                        block.worldPos(),
                        (SoundEvent)ModSounds.WIND.get(),
                        SoundSource.BLOCKS,
                        0.25F,
                        1.3F + level.f_46441_.m_188501_() * 0.3F
                );
            }
        }
    }

}
