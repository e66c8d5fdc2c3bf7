/*
 * Sends NightCube sacrifice progress snapshots (START, HEARTBEAT, COMMIT, CANCEL) to players near
 * the altar. The constructor checks the fields and copies the stacks. checkSnapshots applies the
 * NightCubePacketBounds limits to cube and offering, and encode, decode and send each run it. On
 * the wire only START carries the pedestal, both stacks, the pedestal count and the recipe
 * seconds; COMMIT adds just the cube, and the other kinds send the common header alone.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record PacketNightCubeSacrificeVisual(
    PacketNightCubeSacrificeVisual.Kind kind, UUID operationId, ResourceLocation dimension,
    BlockPos altar, BlockPos pedestal, ItemStack cube, ItemStack offering, int pedestalCountBefore,
    long serverTick, int recipeSeconds) {

    /**
     * decode refuses any buffer with more than 163,840 (160 * 1024) readable bytes before reading
     * a single field.
     */
    private static final int MAX_PACKET_BYTES = 160 * 1024;
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketNightCubeSacrificeVisual.class);

    public PacketNightCubeSacrificeVisual {
        Objects.requireNonNull(kind); Objects.requireNonNull(operationId); Objects.requireNonNull(dimension);
        altar = Objects.requireNonNull(altar).m_7949_(); pedestal = Objects.requireNonNull(pedestal).m_7949_();
        cube = Objects.requireNonNull(cube).m_41777_(); offering = Objects.requireNonNull(offering).m_41777_();
        // serverTick must be non-negative for every kind; START also needs recipeSeconds from 1 to
        // 3600, a cube and an offering each with m_41613_ of 1 and not m_41619_, and a
        // pedestalCountBefore of at least 1.
        if (serverTick < 0 || kind == Kind.START && (recipeSeconds < 1 || recipeSeconds > 3600
            || cube.m_41619_() || cube.m_41613_() != 1 || offering.m_41619_() || offering.m_41613_() != 1
            || pedestalCountBefore < 1)) throw new IllegalArgumentException("Invalid sacrifice visual snapshot");
    }

    public PacketNightCubeSacrificeVisual(Kind kind, UUID operationId, ResourceLocation dimension,
                                          BlockPos altar, BlockPos pedestal, ItemStack cube,
                                          ItemStack offering, long serverTick, int recipeSeconds) {
        // The incoming offering's m_41613_ becomes pedestalCountBefore, and the stored offering is
        // offering.m_255036_(1); an offering for which m_41619_ holds is stored as
        // ItemStack.f_41583_.
        this(kind, operationId, dimension, altar, pedestal, cube,
            offering.m_41619_() ? ItemStack.f_41583_ : offering.m_255036_(1), offering.m_41613_(),
            serverTick, recipeSeconds);
    }

    /**
     * The constructor does not run this check, so encode, decode and send each call it; the one
     * shared budget keeps cube plus offering within 1,048,576 bytes and each stack within 65,536.
     */
    private static void checkSnapshots(PacketNightCubeSacrificeVisual msg) {
        int[] budget = {0};
        NightCubePacketBounds.checkStack(msg.cube, budget);
        NightCubePacketBounds.checkStack(msg.offering, budget);
    }

    @Override public ItemStack cube() { return cube.m_41777_(); }
    @Override public ItemStack offering() { return offering.m_41777_(); }

    public static void encode(PacketNightCubeSacrificeVisual msg, FriendlyByteBuf buf) {
        checkSnapshots(msg);
        buf.m_130068_(msg.kind);
        buf.m_130077_(msg.operationId);
        buf.m_130085_(msg.dimension);
        buf.m_130064_(msg.altar);
        buf.writeLong(msg.serverTick);
        // The kind decides what follows the header, and decode must branch on the same kinds to
        // read the same fields.
        if (msg.kind == Kind.START) {
            buf.m_130064_(msg.pedestal); buf.m_130055_(msg.cube); buf.m_130055_(msg.offering);
            buf.m_130130_(msg.pedestalCountBefore); buf.m_130130_(msg.recipeSeconds);
        } else if (msg.kind == Kind.COMMIT) {
            buf.m_130055_(msg.cube);
        }
    }

    public static PacketNightCubeSacrificeVisual decode(FriendlyByteBuf buf) {
        if (buf.readableBytes() > MAX_PACKET_BYTES) throw new IllegalArgumentException("Sacrifice visual packet too large");
        Kind kind = buf.m_130066_(Kind.class); UUID id = buf.m_130259_(); ResourceLocation dimension = buf.m_130281_();
        BlockPos altar = buf.m_130135_(); long tick = buf.readLong();
        // Fields that this kind does not carry get values the constructor accepts: pedestal
        // becomes altar, the stacks become ItemStack.f_41583_, the count is 0 and the seconds are
        // 1.
        BlockPos pedestal = kind == Kind.START ? buf.m_130135_() : altar;
        ItemStack cube = kind == Kind.START || kind == Kind.COMMIT ? buf.m_130267_() : ItemStack.f_41583_;
        ItemStack offering = kind == Kind.START ? buf.m_130267_() : ItemStack.f_41583_;
        int count = kind == Kind.START ? buf.m_130242_() : 0;
        int seconds = kind == Kind.START ? buf.m_130242_() : 1;
        PacketNightCubeSacrificeVisual message = new PacketNightCubeSacrificeVisual(kind, id, dimension, altar, pedestal,
            cube, offering, count, tick, seconds);
        // Checking after construction rejects a received cube or offering whose NBT is over the
        // limits.
        checkSnapshots(message);
        return message;
    }

    public static void handle(PacketNightCubeSacrificeVisual msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientDistUtil.receiveNightCubeSacrificeVisual(msg));
        ctx.get().setPacketHandled(true);
    }

    public static void send(ServerLevel level, PacketNightCubeSacrificeVisual msg) {
        try {
            // An oversized snapshot is logged at debug level and sent to no one, rather than
            // failing once for each player.
            checkSnapshots(msg);
        } catch (IllegalArgumentException oversized) {
            LOGGER.debug("Skipping sacrifice visual {}: {}", msg.operationId, oversized.getMessage());
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Players whose m_20238_ to the altar's m_252807_ point exceeds 64.0 * 64.0 = 4096.0
            // are skipped.
            if (player.m_20238_(msg.altar.m_252807_()) > 64.0 * 64.0) continue;
            try {
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg);
            } catch (RuntimeException failure) {
                LOGGER.warn("Sacrifice visual delivery failed for {}", msg.operationId, failure);
            }
        }
    }

    public enum Kind { START, HEARTBEAT, COMMIT, CANCEL }
}
