/*
 * Announces to the client the start of a prefab visual sequence and hands it to
 * PrefabVisualDirector.begin. Each packet names the operation by UUID and gives its Mode (deploy,
 * retract or create), origin, bounds, theme, seed and estimated tick count. It also carries a
 * start tick and a PrefabVisualTier; the shorter constructors default the start tick to 0 and the
 * tier to LIGHT.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.visual.PrefabVisualDirector;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PacketPrefabVisualBegin(
        UUID operationId,
        Mode mode,
        BlockPos origin,
        BlockPos boundsMin,
        BlockPos boundsMax,
        String theme,
        long seed,
        int estimatedTicks,
        long sequenceStartTick,
        PrefabVisualTier visualTier) {

    public static final int PREROLL_TICKS = 500;

    public PacketPrefabVisualBegin(UUID operationId, Mode mode, BlockPos origin, BlockPos boundsMin, BlockPos boundsMax,
                                   String theme, long seed, int estimatedTicks) {
        this(operationId, mode, origin, boundsMin, boundsMax, theme, seed, estimatedTicks, 0L, PrefabVisualTier.LIGHT);
    }

    public PacketPrefabVisualBegin(UUID operationId, Mode mode, BlockPos origin, BlockPos boundsMin, BlockPos boundsMax,
                                   String theme, long seed, int estimatedTicks, long sequenceStartTick) {
        this(operationId, mode, origin, boundsMin, boundsMax, theme, seed, estimatedTicks, sequenceStartTick, PrefabVisualTier.LIGHT);
    }

    public enum Mode {
        DEPLOY,
        RETRACT,
        CREATE
    }

    /**
     * Ten fields are written in a fixed order that decode mirrors argument for argument, and the
     * theme's limit of 64 must match on both sides.
     */
    public static void encode(PacketPrefabVisualBegin value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.operationId);
        buffer.m_130068_(value.mode);
        buffer.m_130064_(value.origin);
        buffer.m_130064_(value.boundsMin);
        buffer.m_130064_(value.boundsMax);
        buffer.m_130072_(value.theme, 64);
        buffer.writeLong(value.seed);
        buffer.m_130130_(value.estimatedTicks);
        buffer.writeLong(value.sequenceStartTick);
        buffer.m_130068_(value.visualTier);
    }

    public static PacketPrefabVisualBegin decode(FriendlyByteBuf buffer) {
        return new PacketPrefabVisualBegin(
                buffer.m_130259_(),
                buffer.m_130066_(Mode.class),
                buffer.m_130135_(),
                buffer.m_130135_(),
                buffer.m_130135_(),
                buffer.m_130136_(64),
                buffer.readLong(),
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.m_130066_(PrefabVisualTier.class));
    }

    public static void handle(PacketPrefabVisualBegin value, Supplier<NetworkEvent.Context> context) {
        // The director call runs in the queued main-thread task rather than on the network thread.
        context.get().enqueueWork(() -> PrefabVisualDirector.begin(value));
        context.get().setPacketHandled(true);
    }
}
