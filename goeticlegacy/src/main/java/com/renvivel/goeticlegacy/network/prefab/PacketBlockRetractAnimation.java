/*
 * Client-bound packet that asks BlockAnimationRenderer to play a retraction animation at one block
 * position. It has the same wire layout as the placement animation packet: position, then block
 * state id, then duration. handle queues addRetract on the client work queue instead of calling it
 * from the network thread.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.prefab.BlockAnimationRenderer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketBlockRetractAnimation {

    private final BlockPos pos;
    /**
     * Numeric block state id for the block shown retracting, forwarded to the renderer without
     * change.
     */
    private final int blockStateId;
    /**
     * Duration of the retraction in ticks, forwarded to the renderer as received.
     */
    private final int durationTicks;

    public PacketBlockRetractAnimation(BlockPos pos, int blockStateId, int durationTicks) {
        this.pos = pos;
        this.blockStateId = blockStateId;
        this.durationTicks = durationTicks;
    }

    public static void encode(PacketBlockRetractAnimation msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.blockStateId);
        buf.m_130130_(msg.durationTicks);
    }

    public static PacketBlockRetractAnimation decode(FriendlyByteBuf buf) {
        return new PacketBlockRetractAnimation(buf.m_130135_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PacketBlockRetractAnimation msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                BlockAnimationRenderer.addRetract(msg.pos, msg.blockStateId, msg.durationTicks)
        );
        ctx.get().setPacketHandled(true);
    }

}
