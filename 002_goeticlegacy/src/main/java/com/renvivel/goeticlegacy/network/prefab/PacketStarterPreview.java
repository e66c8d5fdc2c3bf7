/*
 * Handles a client request to preview a prefab blueprint on the server. The packet carries the
 * hand, the target block and the player's yaw. handle reads the held blueprint's structure NBT,
 * turns it into rotated block states and sends the surface blocks back to that player only. Yaw
 * picks the placement rotation, which both rotates block positions about the structure's local
 * origin and feeds the front-middle offset that gives the preview its world origin; the
 * blueprint's own facing adds a second rotation.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.utils.StructureRotationHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketStarterPreview {
    private final InteractionHand hand;
    private final BlockPos targetPos;
    /**
     * Raw yaw in degrees; negative values and values above 360 are folded later by
     * getRotationFromYaw.
     */
    private final float playerYRot;

    public PacketStarterPreview(InteractionHand hand, BlockPos targetPos, float playerYRot) {
        this.hand = hand;
        this.targetPos = targetPos;
        this.playerYRot = playerYRot;
    }

    /**
     * The write order is the wire format and must mirror decode: hand as an enum, then the block
     * position, then the yaw float.
     */
    public static void encode(PacketStarterPreview msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.hand);
        buf.m_130064_(msg.targetPos);
        buf.writeFloat(msg.playerYRot);
    }

    public static PacketStarterPreview decode(FriendlyByteBuf buf) {
        InteractionHand hand = buf.m_130066_(InteractionHand.class);
        BlockPos targetPos = buf.m_130135_();
        float playerYRot = buf.readFloat();
        return new PacketStarterPreview(hand, targetPos, playerYRot);
    }

    public static void handle(PacketStarterPreview msg, Supplier<NetworkEvent.Context> ctx) {
        var context = ctx.get();
        // The work runs on the main server thread through enqueueWork; every early return below
        // drops the request without any reply.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            ServerLevel world = player.m_284548_();
            ItemStack held = player.m_21120_(msg.hand);

            // Only a blueprint item that allows direct activation and is in READY state goes on;
            // anything else in the hand is ignored.
            if (!(held.m_41720_() instanceof PrefabBlueprintItem) ||
                    !PrefabBlueprintItem.canActivateDirectly(held)) return;

            if (PrefabBlueprintItem.getState(held) != PrefabBlueprintItem.BlueprintState.READY) return;

            CompoundTag nbt = PrefabBlueprintItem.resolveStructureNBT(held);
            if (nbt == null) return;

            Rotation placementRot = getRotationFromYaw(msg.playerYRot);
            Rotation selfRot = Rotation.NONE;
            if (PrefabBlueprintItem.hasFacing(held)) {
                selfRot = StructureRotationHelper.facingToRotation(PrefabBlueprintItem.getFacing(held));
            }

            // The list is read as int tags (type 3); a missing or short size list stops here
            // because the offset and the self-rotation both need the X and Z extents.
            ListTag sizeList = nbt.m_128437_("size", 3);
            if (sizeList.size() < 3) return;
            int sizeX = sizeList.m_128763_(0);
            int sizeY = sizeList.m_128763_(1);
            int sizeZ = sizeList.m_128763_(2);

            BlockPos origin = applyFrontMiddleOffset(msg.targetPos, placementRot, sizeX, sizeZ);

            // Both lists hold compound tags (type 10); a missing blocks list simply yields no
            // blocks.
            ListTag palTag = nbt.m_128437_("palette", 10);
            ListTag blkTag = nbt.m_128437_("blocks", 10);

            HolderLookup.RegistryLookup<Block> holderGetter = world.m_9598_().m_255025_(Registries.f_256747_);
            List<BlockState> palette = new ArrayList<>();
            for (int i = 0; i < palTag.size(); i++) {
                // Each palette entry goes through the amethyst ruin migration before it is read
                // against the live block registry, and one state is added per entry, so palette
                // indices stay aligned with the NBT list.
                palette.add(NbtUtils.m_247651_(holderGetter,
                        AmethystRuinBlockMigration.remapBlockStateTag(palTag.m_128728_(i))));
            }

            // LinkedHashMap keeps first-insertion order; a later entry at the same rotated
            // position replaces the state but keeps the earlier slot.
            Map<BlockPos, BlockState> localStates = new LinkedHashMap<>();
            for (int i = 0; i < blkTag.size(); i++) {
                CompoundTag entry = blkTag.m_128728_(i);
                ListTag pos = entry.m_128437_("pos", 3);
                int relX = pos.m_128763_(0);
                int relY = pos.m_128763_(1);
                int relZ = pos.m_128763_(2);
                BlockState state = palette.get(entry.m_128451_("state"));
                // Air entries are skipped, so they never reach surface extraction.
                if (state.m_60795_()) continue;

                int rotX = relX, rotZ = relZ;
                // Rotates local X/Z about the structure origin, and NONE leaves them as read.
                // Example: rel (2, y, 1) becomes (-1, y, 2) under CLOCKWISE_90, (-2, y, -1) under
                // CLOCKWISE_180 and (1, y, -2) under COUNTERCLOCKWISE_90.
                switch (placementRot) {
                    case CLOCKWISE_90 -> { rotX = -relZ; rotZ = relX; }
                    case CLOCKWISE_180 -> { rotX = -relX; rotZ = -relZ; }
                    case COUNTERCLOCKWISE_90 -> { rotX = relZ; rotZ = -relX; }
                }
                // The self rotation works on coordinates that are already placement-rotated and
                // also needs the placement rotation and footprint to place them.
                if (selfRot != Rotation.NONE) {
                    BlockPos placed = new BlockPos(rotX, relY, rotZ);
                    BlockPos result = StructureRotationHelper.applySelfRotation(
                            placed, placementRot, selfRot, sizeX, sizeZ);
                    rotX = result.m_123341_();
                    rotZ = result.m_123343_();
                }
                // The state is turned by the self rotation first and then by the placement
                // rotation, matching the order used for the position.
                state = state.m_60717_(selfRot).m_60717_(placementRot);
                localStates.put(new BlockPos(rotX, relY, rotZ), state);
            }

            List<PacketPrefabPreviewData.BlockInfo> blocks =
                    PacketPrefabPreviewData.extractSurface(localStates);
            // An argument-less PacketPrefabPreviewData goes to the sender before the chunked
            // surface data, and both are addressed to that player only.
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketPrefabPreviewData());
            PacketPrefabPreviewData.sendChunked(origin, placementRot, blocks,
                    PacketDistributor.PLAYER.with(() -> player));
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    /**
     * Folds any yaw into [0, 360) and picks a 90-degree sector centred on 0, 90, 180 or 270, with
     * each lower edge inclusive. Examples: -90 folds to 270 and gives COUNTERCLOCKWISE_90, 400
     * folds to 40 and gives NONE, and 45 gives CLOCKWISE_90.
     */
    public static Rotation getRotationFromYaw(float yaw) {
        float y = ((yaw % 360) + 360) % 360;
        if (y >= 315 || y < 45) return Rotation.NONE;
        if (y < 135) return Rotation.CLOCKWISE_90;
        if (y < 225) return Rotation.CLOCKWISE_180;
        return Rotation.COUNTERCLOCKWISE_90;
    }

    /**
     * Passes a footprint of height 1 and preset byte 1 to VoidShapingStaff.applyPresetOffset; the
     * returned position is the origin sent with the chunked preview data.
     */
    public static BlockPos applyFrontMiddleOffset(BlockPos target, Rotation rot, int sizeX, int sizeZ) {
        return VoidShapingStaff.applyPresetOffset(target, rot,
                new Vec3i(sizeX, 1, sizeZ), (byte) 1);
    }
}
