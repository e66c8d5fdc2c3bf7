/*
 * Handles a client request to use the blueprint loaded in a Void-Shaping Staff. The packet carries
 * an action code and an optional slot index. On the server thread it finds a staff in either hand,
 * reads its blueprint and dispatches to one of four things: placement, retraction, preview or a
 * slot swap. Placement and preview derive the target the same way: the block next to the face the
 * player is looking at, shifted by the staff's preset and using a rotation taken from the player.
 * This makes a preview line up with where a placement would land. Previews come from the resolved
 * schematic NBT or from a stored bundle manifest, and each one is sent to that player as a clear
 * packet followed by chunked surface blocks.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.AuthoritativeStructureResolver;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabPlacementRejectedException;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalDeployBridge;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalRetractBridge;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Client → Server packet for Void-Shaping Staff tool actions.
 */
public class PacketPrefabToolAction {

    /**
     * Action codes travel as the first encoded int. The switch in handle dispatches on them, and
     * any other value does nothing.
     */
    public static final int ACTION_PLACE = 0;
    public static final int ACTION_RETRACT = 1;
    public static final int ACTION_PREVIEW = 2;

    /**
     * One of the ACTION_ codes, read by handle to choose the operation.
     */
    private final int action;

    /** Slot to switch to (used with ACTION_SWITCH and ACTION_SWITCH_FROM_PACK). */
    private final int switchSlot;

    /** Unload the blueprint currently in the staff slot back into the player inventory. */
    public static final int ACTION_UNLOAD = 3;

    /** Switch the blueprint in the staff slot with one in the player's inventory. */
    public static final int ACTION_SWITCH = 4;

    /**
     * Swaps with a slot of the Echoes Pack found in a Curios slot. Here switchSlot indexes the
     * pack's handler and must be at least 1.
     */
    public static final int ACTION_SWITCH_FROM_PACK = 5;

    /**
     * The slot defaults to -1, so a switch packet built this way is rejected by the slot bounds
     * checks and does nothing.
     */
    public PacketPrefabToolAction(int action) {
        this(action, -1);
    }

    /**
     * Values are stored as given. The server checks them only inside the switch handlers.
     */
    public PacketPrefabToolAction(int action, int switchSlot) {
        this.action = action;
        this.switchSlot = switchSlot;
    }

    /**
     * The write order must match decode, which reads action first and then switchSlot.
     */
    public static void encode(PacketPrefabToolAction msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.action);
        buf.m_130130_(msg.switchSlot);
    }

    public static PacketPrefabToolAction decode(FriendlyByteBuf buf) {
        // The arguments evaluate left to right, so the first int read becomes the action,
        // mirroring encode.
        return new PacketPrefabToolAction(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The work is queued to the server thread, so item and world access happen there. The packet
     * is marked handled right after queuing, before the work runs.
     */
    public static void handle(PacketPrefabToolAction msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no inventory or world to act on.
            if (player == null) return;

            // findStaff returns the empty stack when neither hand holds a staff, so the instanceof
            // check below rejects that case.
            ItemStack staff = findStaff(player);
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;

            ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
            // Place, retract and preview need a loaded blueprint. Unload and both switch actions
            // go ahead with an empty staff slot, so a switch can load a blueprint into an empty
            // staff.
            if (blueprint.m_41619_() && msg.action != ACTION_UNLOAD && msg.action != ACTION_SWITCH && msg.action != ACTION_SWITCH_FROM_PACK) return;

            switch (msg.action) {
                case ACTION_PLACE -> handlePlace(player, blueprint, staff);
                case ACTION_RETRACT -> handleRetract(player, blueprint, staff);
                case ACTION_PREVIEW -> handlePreview(player, blueprint, staff);
                case ACTION_UNLOAD -> handleUnload(player, staff);
                case ACTION_SWITCH -> handleSwitch(player, staff, msg.switchSlot);
                case ACTION_SWITCH_FROM_PACK -> handleSwitchFromPack(player, staff, msg.switchSlot);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * The NBT may be null when the blueprint has no schematic. In that case both the preset size
     * and the preview blocks come from the bundle manifest.
     */
    private static void handlePreview(ServerPlayer player, ItemStack blueprint, ItemStack staff) {
        ServerLevel world = player.m_284548_();
        CompoundTag nbt = getStructureNBT(world, blueprint);

        // If the ray does not hit a block, nothing is sent.
        var rayTrace = getPlayerPOVHitResult(world, player);
        if (rayTrace.m_6662_() != HitResult.Type.BLOCK) return;
        // The target is the block next to the face that was hit. For example, a hit on block
        // (5,64,5) through its UP face gives (5,65,5).
        BlockPos targetPos = rayTrace.m_82425_().m_121945_(rayTrace.m_82434_());

        // Apply placement preset offset (same as server placement)
        byte preset = com.renvivel.goeticlegacy.common.prefab.util.StaffState.getPlacementPreset(staff);
        // Preset 0 means no offset. If the size cannot be resolved, the target is used unshifted
        // rather than giving up on the preview.
        if (preset != 0) {
            Vec3i size = resolvePreviewSize(world, blueprint, nbt);
            if (size != null) {
                Rotation placementRot = PrefabStructureDeployer.getRotationFromPlayer(player);
                targetPos = com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff.applyPresetOffset(
                        targetPos, placementRot, size, preset);
            }
        }

        // Send block data preview (works for ALL blueprints)
        sendPreviewDataAtOrigin(player, world, blueprint, staff, nbt, targetPos);
    }

    /**
     * Applies the staff's placement preset offset, then sends compact preview block data to a player.
     */
    static void sendPreviewData(net.minecraft.server.level.ServerPlayer player,
                                net.minecraft.server.level.ServerLevel world,
                                net.minecraft.world.item.ItemStack blueprint,
                                net.minecraft.world.item.ItemStack staff,
                                @Nullable net.minecraft.nbt.CompoundTag nbt,
                                net.minecraft.core.BlockPos targetPos) {
        // Apply preset offset before sending
        byte preset = com.renvivel.goeticlegacy.common.prefab.util.StaffState.getPlacementPreset(staff);
        // This is the same preset logic as handlePreview, for callers that already have a target
        // position. The rotation comes from the player's current view at call time.
        if (preset != 0) {
            net.minecraft.world.level.block.Rotation placementRot =
                    com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer.getRotationFromPlayer(player);
            net.minecraft.core.Vec3i size = resolvePreviewSize(world, blueprint, nbt);
            if (size != null) {
                targetPos = com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff
                        .applyPresetOffset(targetPos, placementRot, size, preset);
            }
        }
        // The target may have been shifted by the preset above. From here on it is the origin of
        // the preview.
        sendPreviewDataAtOrigin(player, world, blueprint, staff, nbt, targetPos);
    }

    /**
     * Shared preview data sender. Reads NBT schematic directly if nbt != null,
     * otherwise builds a surface preview from the bundle manifest/records.
     */
    public static void sendPreviewDataAtOrigin(net.minecraft.server.level.ServerPlayer player,
                                               net.minecraft.server.level.ServerLevel world,
                                               net.minecraft.world.item.ItemStack blueprint,
                                               net.minecraft.world.item.ItemStack staff,
                                               @Nullable net.minecraft.nbt.CompoundTag nbt,
                                               net.minecraft.core.BlockPos origin) {
        // Default orientation: the placement rotation comes from the player, the self rotation
        // from the blueprint's stored facing, and no mirror is applied.
        Rotation placementRot = PrefabStructureDeployer.getRotationFromPlayer(player);
        Rotation selfRot = com.renvivel.goeticlegacy.utils.StructureRotationHelper
                .facingToRotation(PrefabBlueprintItem.getFacing(blueprint));
        sendPreviewDataAtOrigin(player, world, blueprint, staff, nbt, origin,
                placementRot, selfRot, Mirror.NONE);
    }

    /**
     * Sends a preview using the given placement rotation, self rotation and mirror.
     */
    public static void sendPreviewDataAtOrigin(net.minecraft.server.level.ServerPlayer player,
                                               net.minecraft.server.level.ServerLevel world,
                                               net.minecraft.world.item.ItemStack blueprint,
                                               net.minecraft.world.item.ItemStack staff,
                                               @Nullable net.minecraft.nbt.CompoundTag nbt,
                                               net.minecraft.core.BlockPos origin,
                                               net.minecraft.world.level.block.Rotation placementRot,
                                               net.minecraft.world.level.block.Rotation selfRot,
                                               net.minecraft.world.level.block.Mirror mirror) {
        // Schematic NBT takes priority. The manifest path is used only when no NBT was resolved.
        if (nbt != null) {
            sendPreviewBlocks(player, world, blueprint, nbt, origin, placementRot, selfRot, mirror);
        } else {
            sendManifestPreviewBlocks(player, world, blueprint, origin, placementRot, selfRot, mirror);
        }
    }

    /**
     * Same defaults as the 6-argument sendPreviewDataAtOrigin, but for the schematic path only.
     */
    private static void sendPreviewBlocks(net.minecraft.server.level.ServerPlayer player,
                                          net.minecraft.server.level.ServerLevel world,
                                          net.minecraft.world.item.ItemStack blueprint,
                                          net.minecraft.nbt.CompoundTag nbt,
                                          net.minecraft.core.BlockPos targetPos) {
        Rotation placementRot = PrefabStructureDeployer.getRotationFromPlayer(player);
        Rotation selfRot = com.renvivel.goeticlegacy.utils.StructureRotationHelper.facingToRotation(PrefabBlueprintItem.getFacing(blueprint));
        sendPreviewBlocks(player, world, blueprint, nbt, targetPos, placementRot, selfRot, net.minecraft.world.level.block.Mirror.NONE);
    }

    private static void sendPreviewBlocks(net.minecraft.server.level.ServerPlayer player,
                                          net.minecraft.server.level.ServerLevel world,
                                          net.minecraft.world.item.ItemStack blueprint,
                                          net.minecraft.nbt.CompoundTag nbt,
                                          net.minecraft.core.BlockPos targetPos,
                                          net.minecraft.world.level.block.Rotation placementRot,
                                          net.minecraft.world.level.block.Rotation selfRot,
                                          net.minecraft.world.level.block.Mirror mirror) {
        // The schematic's size feeds the centered transform, so the structure is laid out around
        // the target rather than from a corner.
        net.minecraft.core.Vec3i size = StructurePlanCompiler.readSize(nbt);
        var transform = com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform.centered(
                targetPos, placementRot, selfRot, mirror, size);
        // Compiling with the world's block registry lookup lets block state entries in the NBT
        // resolve to states, already moved to world positions by the transform.
        var plan = StructurePlanCompiler.compile(
                nbt,
                world.m_9598_().m_255025_(Registries.f_256747_),
                transform);
        sendPreviewPlan(player, targetPos, placementRot, plan.blocks());
    }

    private static void sendManifestPreviewBlocks(net.minecraft.server.level.ServerPlayer player,
                                                  net.minecraft.server.level.ServerLevel world,
                                                  net.minecraft.world.item.ItemStack blueprint,
                                                  net.minecraft.core.BlockPos targetPos,
                                                  net.minecraft.world.level.block.Rotation placementRot,
                                                  net.minecraft.world.level.block.Rotation selfRot,
                                                  net.minecraft.world.level.block.Mirror mirror) {
        // The manifest path needs four things: a stable blueprint id, a registry record for it, an
        // active job runtime, and a record whose structure is a Manifest. If any is missing it
        // returns without sending anything, not even a clear packet.
        UUID id = PrefabBlueprintItem.getStableBlueprintId(blueprint);
        var record = id == null ? null
                : com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData.get(world).get(id);
        var runtime = com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime.active();
        if (record == null || runtime == null
                || !(record.structure() instanceof com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef.Manifest manifestRef)) return;
        sendManifestPreview(player, world, manifestRef, targetPos, placementRot, selfRot, mirror);
    }

    /**
     * Sends the preview of a stored manifest placed at targetPos, such as a construction design
     * that has no blueprint record. Without an active job runtime nothing is sent.
     */
    public static void sendManifestPreview(net.minecraft.server.level.ServerPlayer player,
                                           net.minecraft.server.level.ServerLevel world,
                                           com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef.Manifest manifestRef,
                                           net.minecraft.core.BlockPos targetPos,
                                           net.minecraft.world.level.block.Rotation placementRot,
                                           net.minecraft.world.level.block.Rotation selfRot,
                                           net.minecraft.world.level.block.Mirror mirror) {
        // This is checked again here because the method is public and may be called without going
        // through sendManifestPreviewBlocks.
        var runtime = com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime.active();
        if (runtime == null) return;
        try {
            // Loads the manifest from the runtime's blob store. Its size sets up the same centered
            // transform that the schematic path uses.
            var manifest = new com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter(
                    runtime.blobs()).load(manifestRef);
            var transform = com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform.centered(
                    targetPos, placementRot, selfRot, mirror, manifest.size());
            var blocks = new java.util.ArrayList<com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock>();
            var blockRegistry = world.m_9598_().m_255025_(Registries.f_256747_);
            // Each piece is compiled from its own content blob under the shared transform. The
            // blocks are concatenated in piece order.
            for (var piece : manifest.pieces())
                blocks.addAll(com.renvivel.goeticlegacy.common.prefab.structure.PiecePlanCompiler.compileAllBlocks(
                        runtime.blobs().get(piece.content()), piece, blockRegistry, transform));
            // Any IOException or RuntimeException thrown during the load or compile steps above
            // leads to the catch below, which sends only the clear packet.
            sendPreviewPlan(player, targetPos, placementRot, blocks);
        } catch (java.io.IOException | RuntimeException exception) {
            // Clear the client preview if manifest decoding fails.
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketPrefabPreviewData());
        }
    }

    /**
     * Sends a clear packet, rebases the planned blocks to local offsets, reduces them to their
     * surface and sends the result in chunks to that one player.
     */
    private static void sendPreviewPlan(net.minecraft.server.level.ServerPlayer player,
                                        net.minecraft.core.BlockPos targetPos,
                                        net.minecraft.world.level.block.Rotation placementRot,
                                        java.util.List<com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock> blocks) {
        // Always start from a clean client preview before sending state.
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData());

        // Rebase resolved world positions to the local origin consumed by the preview client.
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> localStates =
                new java.util.LinkedHashMap<>();
        // Air states are skipped. If two blocks share a local position, the later state overwrites
        // the earlier one, and the LinkedHashMap keeps the key's first insertion order.
        for (var block : blocks) {
            if (block.state().m_60795_()) continue;
            // Local offset equals world position minus target. For example, (12,70,8) minus
            // (10,65,5) gives (2,5,3).
            net.minecraft.core.BlockPos local = block.worldPos().m_121996_(targetPos);
            localStates.put(local, block.state());
        }

        // extractSurface turns the local state map into the BlockInfo list that is actually sent.
        java.util.List<com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData.BlockInfo> blockList =
                com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData.extractSurface(localStates);

        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
        // The target position and placement rotation go with the blocks, so the client can place
        // the local offsets back in the world.
        com.renvivel.goeticlegacy.network.prefab.PacketPrefabPreviewData.sendChunked(
                targetPos, placementRot, blockList, target);
    }

    /**
     * Returns null when there is no NBT and the manifest cannot be reached or loaded. Callers
     * treat null as "skip the preset offset".
     */
    @Nullable
    private static net.minecraft.core.Vec3i resolvePreviewSize(
            net.minecraft.server.level.ServerLevel world,
            net.minecraft.world.item.ItemStack blueprint,
            @Nullable net.minecraft.nbt.CompoundTag nbt
    ) {
        // With NBT present, the size comes straight from the schematic and the blob store is never
        // touched.
        if (nbt != null) return StructurePlanCompiler.readSize(nbt);
        UUID id = PrefabBlueprintItem.getStableBlueprintId(blueprint);
        var record = id == null ? null
                : com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData.get(world).get(id);
        var runtime = com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime.active();
        if (record == null || runtime == null
                || !(record.structure() instanceof com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef.Manifest manifestRef)) {
            return null;
        }
        // Loads the whole manifest only to read its size. Any I/O or runtime failure is turned
        // into null instead of being passed to the caller.
        try {
            return new com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter(runtime.blobs())
                    .load(manifestRef)
                    .size();
        } catch (java.io.IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Unlike preview, placement requires schematic NBT. A manifest-only blueprint gets the
     * no_template message here.
     */
    private static void handlePlace(ServerPlayer player, ItemStack blueprint, ItemStack staff) {
        ServerLevel world = player.m_284548_();
        CompoundTag nbt = getStructureNBT(world, blueprint);
        if (nbt == null) {
            PacketShowPrefabMessage.sendToPlayer(player,
                    "message.goeticlegacy.prefab.no_template",
                    1, 80);
            return;
        }

        // Determine placement position via POV raycast
        var rayTrace = getPlayerPOVHitResult(world, player);
        // If nothing was hit, the request is dropped without a message.
        if (rayTrace.m_6662_() != HitResult.Type.BLOCK) return;

        BlockPos targetPos = rayTrace.m_82425_().m_121945_(rayTrace.m_82434_());
        // The placement rotation is computed before the preset offset because applyPresetOffset
        // needs it to pick the anchor direction.
        Rotation placementRot = PrefabStructureDeployer.getRotationFromPlayer(player);
        Rotation selfRot = com.renvivel.goeticlegacy.utils.StructureRotationHelper.facingToRotation(com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.getFacing(blueprint));

        // Apply placement preset offset (anchor to different point on selection)
        byte preset = com.renvivel.goeticlegacy.common.prefab.util.StaffState.getPlacementPreset(staff);
        if (preset != 0) {
            // Reads "size" as a list of int tags (tag type 3). If fewer than three entries are
            // present, the preset offset is skipped and the raw target is used.
            ListTag sizeList = nbt.m_128437_("size", 3);
            if (sizeList.size() >= 3) {
                Vec3i size = new Vec3i(sizeList.m_128763_(0), sizeList.m_128763_(1), sizeList.m_128763_(2));
                targetPos = com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff.applyPresetOffset(targetPos, placementRot, size, preset);
            }
        }


        // Starts the transactional deploy with the already offset target and both rotations. The
        // result reports whether a job started, along with its id or an error.
        TransactionalDeployBridge.Result result = TransactionalDeployBridge.start(
                player,
                blueprint,
                targetPos,
                placementRot,
                selfRot,
                StaffPrefabInteractionSource.freeze(player));
        // The staff is marked dirty whether or not the job started.
        markStaffDirty(staff);

        // A success message appears only when debug job messages are enabled in config. A failure
        // always reports: it uses the rejection text mapped from the error, or the generic failed
        // message with the raw error.
        if (result.started() && Config.PREFAB_CONFIG.debugJobMessages.get()) {
            player.m_213846_(Component.m_237110_(
                    "command.goeticlegacy.prefab.started", result.jobId().toString()));
        } else if (!result.started()) {
            Component placementMessage = PrefabPlacementRejectedException.playerMessage(result.error());
            player.m_213846_(placementMessage != null
                    ? placementMessage
                    : Component.m_237110_(
                            "command.goeticlegacy.prefab.failed", result.error()));
        }
    }

    /**
     * May return null when the blueprint has no schematic NBT that can be resolved. Place and
     * preview both rely on that null.
     */
    @Nullable
    private static CompoundTag getStructureNBT(ServerLevel world, ItemStack blueprint) {
        return AuthoritativeStructureResolver.resolve(world, blueprint);
    }

    /**
     * Retraction is keyed on the blueprint alone. It uses no ray trace or target position.
     */
    private static void handleRetract(ServerPlayer player, ItemStack blueprint, ItemStack staff) {
        ServerLevel world = player.m_284548_();

        // Starts the retract job for this blueprint. Its result is reported the same way as
        // placement.
        TransactionalRetractBridge.Result result =
            TransactionalRetractBridge.start(
                player,
                blueprint,
                StaffPrefabInteractionSource.freeze(player));
        // As with placement, the dirty toggle happens even when the retract fails to start.
        markStaffDirty(staff);

        // The start message is debug-only. Failures are always sent with the raw error.
        if (result.started() && Config.PREFAB_CONFIG.debugJobMessages.get()) {
            player.m_213846_(Component.m_237110_(
                    "command.goeticlegacy.prefab.retract_started", result.jobId().toString()));
        } else if (!result.started()) {
            player.m_213846_(Component.m_237110_(
                    "command.goeticlegacy.prefab.failed", result.error()));
        }
    }


    /** Toggle a persistent flag so the staff stack's NBT changes. */
    private static void markStaffDirty(ItemStack staff) {
        // Flipping the flag instead of setting it makes every call change the tag. An absent flag
        // reads false, so the first call writes true.
        CompoundTag tag = staff.m_41784_();
        tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
    }

    // ==================== Slot operations ====================

    /** Move the blueprint from the staff item slot back into the player inventory. */
    private static void handleUnload(ServerPlayer player, ItemStack staff) {
        // If the staff has no item handler, there is no blueprint slot to empty.
        IItemHandler handler = staff.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler == null) return;

        // Slot 0 of the staff handler is the blueprint slot used by every slot operation here.
        ItemStack blueprint = handler.getStackInSlot(0);
        if (blueprint.m_41619_()) return;

        // Find empty slot in player inventory
        int emptySlot = -1;
        // Scans the main inventory list from index 0 and takes the first empty slot.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            if (player.m_150109_().f_35974_.get(i).m_41619_()) {
                emptySlot = i;
                break;
            }
        }
        // When no slot is free, the blueprint stays in the staff.
        if (emptySlot == -1) return; // Inventory full

        // Extracts a single item from slot 0 and puts it in the empty slot found above.
        ItemStack extracted = handler.extractItem(0, 1, false);
        player.m_150109_().m_6836_(emptySlot, extracted);
        // Marks the inventory changed so the moved stack is saved and synced.
        player.m_150109_().m_6596_();
    }

    /** Switch the blueprint between the staff slot and a player inventory slot. */
    private static void handleSwitch(ServerPlayer player, ItemStack staff, int inventorySlot) {
        // A slot outside the main inventory list, including the -1 default, ends the request.
        if (inventorySlot < 0 || inventorySlot >= player.m_150109_().f_35974_.size()) return;

        ItemStack target = player.m_150109_().f_35974_.get(inventorySlot);
        // An empty slot also fails this check, so this swap never just unloads the staff.
        if (!(target.m_41720_() instanceof PrefabBlueprintItem)) return;

        // The staff's handler is looked up only after the slot has passed both checks.
        IItemHandler handler = staff.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler == null) return;

        // Extract current blueprint, insert target from inventory
        ItemStack currentBlueprint = handler.extractItem(0, 1, false);
        // A copy of the inventory stack goes into the staff. The original slot is then overwritten
        // below, with the empty stack if the staff held nothing.
        handler.insertItem(0, target.m_41777_(), false);

        // Replace target slot with current blueprint
        player.m_150109_().m_6836_(inventorySlot, currentBlueprint);
        // Marks the inventory changed after the slot was replaced, so the new contents are saved
        // and synced.
        player.m_150109_().m_6596_();
    }

    /** Switch the blueprint between the staff slot and an Echoes Pack slot. */
    private static void handleSwitchFromPack(ServerPlayer player, ItemStack staff, int packSlot) {
        // Uses the first Echoes Pack found in the player's Curios slots. With none found, nothing
        // happens.
        ItemStack packStack = findEchoesPackOnPlayer(player);
        if (packStack.m_41619_()) return;

        // A null handler from the pack stack ends the swap before any slot is read.
        com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler packHandler =
                com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler.get(packStack);
        if (packHandler == null) return;

        // The player is bound to the pack handler before any slot is read or changed.
        packHandler.bindPlayer(player);

        // Slot 0 of the pack should not be exchanged with staff slot
        if (packSlot < 1 || packSlot >= packHandler.getSlots()) return;

        ItemStack target = packHandler.getStackInSlot(packSlot);
        // The pack slot must hold a blueprint. Empty slots and other items end the swap.
        if (target.m_41619_() || !(target.m_41720_() instanceof PrefabBlueprintItem)) return;

        // Copy target before the pack slot is cleared
        ItemStack targetCopy = target.m_41777_();

        // The staff's handler is looked up only after the pack slot has passed its checks.
        IItemHandler staffHandler = staff.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (staffHandler == null) return;

        // Extract current blueprint from staff, insert target, replace pack slot
        ItemStack currentBlueprint = staffHandler.extractItem(0, 1, false);
        // The order matters: take the staff's blueprint, empty the pack slot, fill the staff, then
        // refill the pack slot. The pack slot must be empty before the old blueprint can go into
        // it.
        packHandler.extractItem(packSlot, 1, false); // clear pack slot
        staffHandler.insertItem(0, targetCopy, false);
        // If the staff was empty, the pack slot is left empty after the swap.
        if (!currentBlueprint.m_41619_()) {
            packHandler.insertItem(packSlot, currentBlueprint, false);
        }

        // Marks the player inventory changed after both handlers have been updated.
        player.m_150109_().m_6596_();

        // Sync updated pack contents back to client
        String uuid = EchoesPackItem.getPackUuid(packStack);
        // The pack contents are synced to the client only when the pack stack has a uuid.
        if (uuid != null) {
            ModNetwork.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncEchoesPackContents(uuid, packHandler.serializeNBT()));
        }
    }

    /** Find an Echoes Pack item in the player's Curios slots. */
    private static ItemStack findEchoesPackOnPlayer(ServerPlayer player) {
        // Check Curios slots
        var opt = CuriosApi.getCuriosInventory(player);
        // If the player has no Curios inventory, the search falls through to the empty stack.
        ICuriosItemHandler handler = opt.resolve().orElse(null);
        if (handler != null) {
            List<SlotResult> results = handler.findCurios(
                    stack -> stack.m_41720_() instanceof EchoesPackItem);
            // Only the first matching Curios stack is used, even if several packs are equipped.
            if (!results.isEmpty()) return results.get(0).stack();
        }

        return ItemStack.f_41583_;
    }

    /**
     * Checks two held stacks in a fixed order and returns the first staff found, or the empty
     * stack.
     */
    private static ItemStack findStaff(ServerPlayer player) {
        ItemStack m = player.m_21205_();
        if (m.m_41720_() instanceof VoidShapingStaff) return m;
        ItemStack o = player.m_21206_();
        if (o.m_41720_() instanceof VoidShapingStaff) return o;
        return ItemStack.f_41583_;
    }

    private static BlockHitResult getPlayerPOVHitResult(Level world, ServerPlayer player) {
        // Ray-picks up to 10 blocks from the player's view, ignoring fluids. Callers check for a
        // BLOCK result before reading the position and face.
        return (BlockHitResult) player.m_19907_(10.0D, 1.0F, false);
    }
}
