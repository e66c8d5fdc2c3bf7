/*
 * Client-bound packet that asks BlockAnimationRenderer to play a placement animation at one block
 * position. The position, the block state id and the duration are written and read back in the
 * same order. handle queues the renderer call on the client's work queue instead of running it on
 * the network thread.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.BlockAnimationRenderer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketBlockPlaceAnimation {

    private final BlockPos pos;
    /**
     * Numeric block state id, passed to the renderer exactly as it was received.
     */
    private final int blockStateId;
    /**
     * Length of the animation in ticks, passed to the renderer unchanged.
     */
    private final int durationTicks;

    public PacketBlockPlaceAnimation(BlockPos pos, int blockStateId, int durationTicks) {
        this.pos = pos;
        this.blockStateId = blockStateId;
        this.durationTicks = durationTicks;
    }

    public static void encode(PacketBlockPlaceAnimation msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.blockStateId);
        buf.m_130130_(msg.durationTicks);
    }

    public static PacketBlockPlaceAnimation decode(FriendlyByteBuf buf) {
        return new PacketBlockPlaceAnimation(buf.m_130135_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PacketBlockPlaceAnimation msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                BlockAnimationRenderer.add(msg.pos, msg.blockStateId, msg.durationTicks)
        );
        ctx.get().setPacketHandled(true);
    }

}
