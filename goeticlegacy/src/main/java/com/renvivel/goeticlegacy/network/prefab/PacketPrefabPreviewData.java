/*
 * Streams a prefab preview to the client as block entries relative to an origin. Server code first
 * reduces the prefab's states to surface blocks with extractSurface. Then sendChunked splits them
 * across packets of at most CHUNK_SIZE entries and marks only the last packet as final. On the
 * client, non-final packets are appended to the renderer's preview and the final one finishes it.
 * An inactive packet carries no blocks, counts as final, and also takes the finishing path.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.prefab.preview.PrefabSurfaceExtractor;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketPrefabPreviewData {
    /**
     * Offsets are shorts and the block state is sent as its numeric id. visibleFaces is the single
     * byte produced by the surface extractor.
     */
    public record BlockInfo(short dx, short dy, short dz, BlockState state, byte visibleFaces) { }

    private final boolean active;
    private final BlockPos origin;
    private final Rotation rotation;
    private final List<BlockInfo> blocks;
    private final boolean isFinal;

    /**
     * Maximum entries per packet: with 12000 blocks, sendChunked sends 5000, 5000 and 2000, and
     * only the third is final.
     */
    private static final int CHUNK_SIZE = 5000;

    /**
     * Inactive packet: an empty list that is marked final, so encode writes just the false flag.
     */
    public PacketPrefabPreviewData() {
        this.active = false;
        this.origin = BlockPos.f_121853_;
        this.rotation = Rotation.NONE;
        this.blocks = List.of();
        this.isFinal = true;
    }

    public PacketPrefabPreviewData(BlockPos origin, Rotation rotation, List<BlockInfo> blocks) {
        this.active = true;
        this.origin = origin;
        this.rotation = rotation;
        this.blocks = blocks;
        this.isFinal = true;
    }

    public PacketPrefabPreviewData(BlockPos origin, Rotation rotation, List<BlockInfo> blocks, boolean isFinal) {
        this.active = true;
        this.origin = origin;
        this.rotation = rotation;
        this.blocks = blocks;
        this.isFinal = isFinal;
    }

    public static void encode(PacketPrefabPreviewData msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        // Inactive packets stop after the flag, and decode mirrors this by returning a new
        // inactive packet.
        if (!msg.active) return;
        buf.m_130064_(msg.origin);
        // Rotation travels by enum constant name and decode looks it up with valueOf, so renaming
        // a constant breaks decoding with an IllegalArgumentException.
        buf.m_130070_(msg.rotation.name());
        buf.m_130130_(msg.blocks.size());
        // The final flag sits between the count and the entries, and decode reads it in that same
        // position.
        buf.writeBoolean(msg.isFinal);
        for (BlockInfo info : msg.blocks) {
            buf.writeShort(info.dx());
            buf.writeShort(info.dy());
            buf.writeShort(info.dz());
            buf.m_130130_(Block.m_49956_(info.state()));
            buf.writeByte(info.visibleFaces());
        }
    }

    public static PacketPrefabPreviewData decode(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            return new PacketPrefabPreviewData();
        }
        BlockPos orig = buf.m_130135_();
        Rotation rot = Rotation.valueOf(buf.m_130277_());
        int count = buf.m_130242_();
        boolean isFinal = buf.readBoolean();
        List<BlockInfo> blocks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            short dx = buf.readShort();
            short dy = buf.readShort();
            short dz = buf.readShort();
            BlockState state = Block.m_49803_(buf.m_130242_());
            byte visibleFaces = buf.readByte();
            blocks.add(new BlockInfo(dx, dy, dz, state, visibleFaces));
        }
        return new PacketPrefabPreviewData(orig, rot, blocks, isFinal);
    }

    public boolean isActive() { return active; }
    public BlockPos getOrigin() { return origin; }
    public Rotation getRotation() { return rotation; }
    public List<BlockInfo> getBlocks() { return blocks; }
    public boolean isFinal() { return isFinal; }

    public static List<BlockInfo> extractSurface(Map<BlockPos, BlockState> localStates) {
        Map<BlockPos, BlockState> occupiedStates = new LinkedHashMap<>();
        localStates.forEach((position, state) -> {
            // Entries whose state passes the m_60795_ check are dropped. The rest are copied into
            // an insertion-ordered map keyed by position.m_7949_(), so the extractor sees them in
            // the caller's iteration order.
            if (!state.m_60795_()) occupiedStates.put(position.m_7949_(), state);
        });
        List<BlockInfo> surfaceBlocks = new ArrayList<>();
        // The face predicate returns false when there is no neighbour on that face. Otherwise it
        // is true if either the state-against-neighbour check or the shape check on the neighbour
        // at the adjacent position holds.
        for (var block : PrefabSurfaceExtractor.extract(occupiedStates, (pos, state, face, neighbour) ->
                neighbour != null && (state.m_60719_(neighbour, face)
                        || Block.m_49916_(neighbour.m_60768_(EmptyBlockGetter.INSTANCE, pos.m_121945_(face))))
        )) {
            BlockPos position = block.pos();
            // Casting to short wraps coordinates outside -32768 to 32767; for example, 40000
            // becomes -25536.
            surfaceBlocks.add(new BlockInfo((short) position.m_123341_(), (short) position.m_123342_(),
                    (short) position.m_123343_(), block.value(), block.visibleFaces()));
        }
        // The result is an unmodifiable copy, so callers can't alter the surface list after it is
        // built.
        return List.copyOf(surfaceBlocks);
    }

    public static void sendChunked(BlockPos origin, Rotation rotation, List<BlockInfo> allBlocks, PacketDistributor.PacketTarget target) {
        // An empty list sends an inactive packet rather than an active one with no blocks.
        if (allBlocks.isEmpty()) {
            ModNetwork.INSTANCE.send(target, new PacketPrefabPreviewData());
            return;
        }
        for (int i = 0; i < allBlocks.size(); i += CHUNK_SIZE) {
            int end = Math.min(i + CHUNK_SIZE, allBlocks.size());
            List<BlockInfo> chunk = allBlocks.subList(i, end);
            boolean isFinal = (end >= allBlocks.size());
            ModNetwork.INSTANCE.send(target, new PacketPrefabPreviewData(origin, rotation, chunk, isFinal));
        }
    }

    public static void handle(PacketPrefabPreviewData msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Each inactive packet is also final, so it reaches finalizePreview rather than
            // appendPreview.
            if (msg.isFinal()) {
                PrefabPreviewRenderer.finalizePreview(msg);
            } else {
                PrefabPreviewRenderer.appendPreview(msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
