/*
 * Builds a placement preview on the server for a READY blueprint held in the given hand and
 * streams it to that player. It reads the structure tag and takes a placement rotation from the
 * player's yaw, plus a self rotation from the blueprint's facing when it has one. Each kept block
 * is moved through both rotations. The resulting map goes through
 * PacketPrefabPreviewData.extractSurface, and the player receives an empty PacketPrefabPreviewData
 * and then the chunked surface anchored at the offset target.
 */
package com.renvivel.goeticlegacy.network.prefab;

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
    private final float playerYRot;

    public PacketStarterPreview(InteractionHand hand, BlockPos targetPos, float playerYRot) {
        this.hand = hand;
        this.targetPos = targetPos;
        this.playerYRot = playerYRot;
    }

    /**
     * The wire order is hand, target position, then yaw as a float, and decode must read the same
     * order.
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
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ServerLevel world = player.m_284548_();

            ItemStack held = player.m_21120_(msg.hand);
            // All three checks must pass: the item is a PrefabBlueprintItem, canActivateDirectly
            // allows it, and its state is READY. Otherwise nothing is sent, not even the empty
            // preview packet.
            if (!(held.m_41720_() instanceof PrefabBlueprintItem) ||
                !PrefabBlueprintItem.canActivateDirectly(held) ||
                PrefabBlueprintItem.getState(held) != PrefabBlueprintItem.BlueprintState.READY) {
                return;
            }

            CompoundTag nbt = PrefabBlueprintItem.resolveStructureNBT(held);
            if (nbt == null) {
                return;
            }

            Rotation placementRot = getRotationFromYaw(msg.playerYRot);

            Rotation selfRot = Rotation.NONE;
            if (PrefabBlueprintItem.hasFacing(held)) {
                selfRot = StructureRotationHelper.facingToRotation(PrefabBlueprintItem.getFacing(held));
            }

            ListTag sizeList = nbt.m_128437_("size", 3);
            // A size list with fewer than three entries ends the handler, because sx and sz are
            // needed for the offset and the self rotation.
            if (sizeList.size() < 3) return;
            int sx = sizeList.m_128763_(0);
            int sy = sizeList.m_128763_(1);
            int sz = sizeList.m_128763_(2);

            // The offset uses the unrotated footprint sx by sz and the placement rotation only, so
            // the self rotation never changes the target.
            BlockPos adjustedTarget = applyFrontMiddleOffset(msg.targetPos, placementRot, sx, sz);

            ListTag palTag = nbt.m_128437_("palette", 10);
            ListTag blkTag = nbt.m_128437_("blocks", 10);

            HolderLookup.RegistryLookup<Block> holderGetter = world.m_9598_().m_255025_(Registries.f_256747_);
            List<BlockState> pal = new ArrayList<>();
            for (int i = 0; i < palTag.size(); i++) {
                pal.add(NbtUtils.m_247651_(holderGetter, palTag.m_128728_(i)));
            }

            Map<BlockPos, BlockState> localStates = new LinkedHashMap<>();
            for (int i = 0; i < blkTag.size(); i++) {
                CompoundTag e = blkTag.m_128728_(i);
                ListTag pos = e.m_128437_("pos", 3);
                int rx = pos.m_128763_(0);
                int ry = pos.m_128763_(1);
                int rz = pos.m_128763_(2);
                // The state index is used as stored. An index past the end of the palette makes
                // List.get throw inside the queued work.
                BlockState st = pal.get(e.m_128451_("state"));
                // Blocks whose palette state passes this check are skipped and never enter the
                // preview map.
                if (st.m_60795_()) continue;

                // Rotate the local offset around the origin by the placement rotation
                int wx = rx;
                int wz = rz;
                // These are quarter turns about the origin on x and z, and y is kept. For example,
                // local (2, 5, 1) becomes (-1, 5, 2) under CLOCKWISE_90, (-2, 5, -1) under
                // CLOCKWISE_180 and (1, 5, -2) under COUNTERCLOCKWISE_90.
                switch (placementRot) {
                    case NONE -> {}
                    case CLOCKWISE_90 -> {
                        wx = -rz;
                        wz = rx;
                    }
                    case CLOCKWISE_180 -> {
                        wx = -rx;
                        wz = -rz;
                    }
                    case COUNTERCLOCKWISE_90 -> {
                        wx = rz;
                        wz = -rx;
                    }
                }

                // The self rotation works on the already turned position and is given the
                // placement rotation and the unrotated footprint.
                if (selfRot != Rotation.NONE) {
                    BlockPos placed = new BlockPos(wx, ry, wz);
                    BlockPos result = StructureRotationHelper.applySelfRotation(placed, placementRot, selfRot, sx, sz);
                    wx = result.m_123341_();
                    wz = result.m_123343_();
                }

                // The block state is turned by the self rotation first and by the placement
                // rotation second.
                st = st.m_60717_(selfRot).m_60717_(placementRot);

                BlockPos actual = new BlockPos(wx, ry, wz);
                // LinkedHashMap keeps the blocks in tag order, and a later block that lands on the
                // same position replaces the earlier one.
                localStates.put(actual, st);
            }

            var blocks = PacketPrefabPreviewData.extractSurface(localStates);

            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketPrefabPreviewData());
            PacketPrefabPreviewData.sendChunked(adjustedTarget, placementRot, blocks,
                PacketDistributor.PLAYER.with(() -> player));

        });
        context.setPacketHandled(true);
    }

    /**
     * Brings the yaw into [0, 360) and picks one of four 90-degree sectors centred on 0, 90, 180
     * and 270. For example, yaw -90 gives -90 % 360 = -90, and adding 360 gives 270, which is not
     * below 225, so the result is COUNTERCLOCKWISE_90. Yaw 44.9 gives NONE, and yaw 45 gives
     * CLOCKWISE_90.
     */
    public static Rotation getRotationFromYaw(float yaw) {
        float y = yaw % 360.0f;
        if (y < 0) y += 360.0f;
        if (y >= 315.0f || y < 45.0f) return Rotation.NONE;
        if (y < 135.0f) return Rotation.CLOCKWISE_90;
        if (y < 225.0f) return Rotation.CLOCKWISE_180;
        return Rotation.COUNTERCLOCKWISE_90;
    }

    /**
     * Passes a size with height 1 and preset 1 to VoidShapingStaff.applyPresetOffset, so only the
     * x and z sizes vary between calls.
     */
    public static BlockPos applyFrontMiddleOffset(BlockPos target, Rotation rot, int sizeX, int sizeZ) {
        Vec3i size = new Vec3i(sizeX, 1, sizeZ);
        return VoidShapingStaff.applyPresetOffset(target, rot,
            size, (byte) 1);
    }
}
