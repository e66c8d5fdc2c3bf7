/*
 * Transfers a prefab preview from server to client: a list of blocks at offsets from an origin,
 * plus a rotation. The server first turns local states into surface-only entries with
 * extractSurface. sendChunked then splits those entries into packets of at most CHUNK_SIZE,
 * flagging only the last one as final. On the client, handle passes non-final packets to
 * PrefabPreviewRenderer.appendPreview and the final one to finalizePreview. An inactive packet
 * carries no blocks and also counts as final.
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

/**
 * Sends preview blocks to the client.
 * Supports chunked transmission when the block count exceeds {@link #CHUNK_SIZE}.
 */
public class PacketPrefabPreviewData {
    /**
     * When false, encode writes only this flag, and the other fields keep the defaults set by the
     * no-argument constructor.
     */
    private final boolean active;
    private final BlockPos origin;
    private final Rotation rotation;
    private final List<BlockInfo> blocks;
    /**
     * True on a single-packet preview, on the deactivation packet and on the last chunk; false on
     * every earlier chunk.
     */
    private final boolean isFinal;

    /**
     * The offsets from origin are shorts, and visibleFaces is the byte the surface extractor
     * produced for that block.
     */
    public record BlockInfo(short dx, short dy, short dz, BlockState state, byte visibleFaces) {}

    /** Deactivation packet (sent when no preview should be shown). */
    public PacketPrefabPreviewData() {
        this.active = false;
        this.origin = BlockPos.f_121853_;
        this.rotation = Rotation.NONE;
        this.blocks = List.of();
        this.isFinal = true;
    }

    /** Full preview (convenience constructor, always final). */
    public PacketPrefabPreviewData(BlockPos origin, Rotation rotation, List<BlockInfo> blocks) {
        this.active = true;
        this.origin = origin;
        this.rotation = rotation;
        this.blocks = blocks;
        this.isFinal = true;
    }

    /** Full constructor with isFinal flag. */
    public PacketPrefabPreviewData(BlockPos origin, Rotation rotation, List<BlockInfo> blocks, boolean isFinal) {
        this.active = true;
        this.origin = origin;
        this.rotation = rotation;
        this.blocks = blocks;
        this.isFinal = isFinal;
    }

    /**
     * The field order is: flag, origin, rotation name, block count, final flag, then for each
     * block three shorts, the state id and the face byte. decode reads them in exactly this order.
     */
    public static void encode(PacketPrefabPreviewData msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        if (!msg.active) return;
        buf.m_130064_(msg.origin);
        // Rotation travels as its enum name and is restored with Rotation.valueOf, so an unknown
        // name throws during decode.
        buf.m_130070_(msg.rotation.name());
        buf.m_130130_(msg.blocks.size());
        buf.writeBoolean(msg.isFinal);
        for (BlockInfo info : msg.blocks) {
            buf.writeShort(info.dx());
            buf.writeShort(info.dy());
            buf.writeShort(info.dz());
            // The state is sent as the int from Block.m_49956_ and turned back with Block.m_49803_
            // on the client, so both sides must agree on that numbering.
            buf.m_130130_(Block.m_49956_(info.state()));
            buf.writeByte(info.visibleFaces());
        }
    }

    public static PacketPrefabPreviewData decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        if (!active) return new PacketPrefabPreviewData();

        BlockPos origin = buf.m_130135_();
        Rotation rot = Rotation.valueOf(buf.m_130277_());
        // The count read here sizes the list up front and bounds the loop.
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
        return new PacketPrefabPreviewData(origin, rot, blocks, isFinal);
    }

    public boolean isActive() { return active; }

    public BlockPos getOrigin() { return origin; }

    public Rotation getRotation() { return rotation; }

    public List<BlockInfo> getBlocks() { return blocks; }

    public boolean isFinal() { return isFinal; }

    /**
     * Builds surface-only block info from local-coordinate preview states.
     */
    public static List<BlockInfo> extractSurface(Map<BlockPos, BlockState> localStates) {
        Map<BlockPos, BlockState> occupied = new LinkedHashMap<>();
        // Only states for which m_60795_ is false reach the extractor. Each key is replaced by
        // m_7949_ of its position, and the input map's iteration order is kept.
        localStates.forEach((pos, state) -> { if (!state.m_60795_()) occupied.put(pos.m_7949_(), state); });
        List<BlockInfo> result = new ArrayList<>();
        // The predicate returns false whenever a side has no neighbour in the map. With a
        // neighbour, it returns state.m_60719_ or Block.m_49916_ applied to the neighbour's shape
        // at the adjacent position.
        for (var surface : PrefabSurfaceExtractor.extract(occupied,
            (pos, state, direction, neighbour) -> neighbour != null
                && (state.m_60719_(neighbour, direction)
                || Block.m_49916_(neighbour.m_60768_(EmptyBlockGetter.INSTANCE, pos.m_121945_(direction)))))) {
            BlockPos pos = surface.pos();
            // Coordinates are narrowed to short, so local positions outside -32768..32767 wrap
            // around.
            result.add(new BlockInfo((short) pos.m_123341_(), (short) pos.m_123342_(), (short) pos.m_123343_(),
                surface.value(), surface.visibleFaces()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Sends a preview to the target, chunking if necessary.
     */
    public static void sendChunked(BlockPos origin, Rotation rotation, List<BlockInfo> allBlocks,
                                    PacketDistributor.PacketTarget target) {
        // An empty list sends the deactivation packet rather than an active packet with no blocks.
        if (allBlocks.isEmpty()) {
            ModNetwork.INSTANCE.send(target, new PacketPrefabPreviewData());
            return;
        }
        // For example, 12,000 blocks go out as ranges 0-5000, 5000-10000 and 10000-12000, with
        // only the third flagged final; exactly 5,000 blocks produce one final packet. Each chunk
        // is a subList view of allBlocks, not a copy.
        for (int i = 0; i < allBlocks.size(); i += CHUNK_SIZE) {
            int end = Math.min(i + CHUNK_SIZE, allBlocks.size());
            boolean isFinal = end >= allBlocks.size();
            ModNetwork.INSTANCE.send(target,
                new PacketPrefabPreviewData(origin, rotation, allBlocks.subList(i, end), isFinal));
        }
    }

    /**
     * The largest number of block entries carried by one packet.
     */
    private static final int CHUNK_SIZE = 5_000;

    public static void handle(PacketPrefabPreviewData msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The deactivation packet is also final, so it reaches finalizePreview as well.
            if (msg.isFinal()) {
                PrefabPreviewRenderer.finalizePreview(msg);
            } else {
                PrefabPreviewRenderer.appendPreview(msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
