/*
 * Tells clients to start or stop the ritual render effect at a block position. encode writes the
 * position, then the start flag, then the duration. decode reads them back in that same order.
 * handle runs on the main thread and only on the physical client. It calls onRitualStart with the
 * position and duration, or onRitualStop with the position only.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.client.render.NightCubeRitualRenderer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent to clients when a Night Cube ritual starts or stops.
 * The client uses this to start or stop the ritual render effect.
 */
public class PacketNightCubeRitualEffect
{
    private final BlockPos pos;
    /** true = ritual started, false = ritual stopped */
    private final boolean start;
    /** Duration in seconds (only meaningful when start=true) */
    private final float durationSec;

    public PacketNightCubeRitualEffect(BlockPos pos, boolean start, float durationSec)
    {
        this.pos = pos;
        this.start = start;
        this.durationSec = durationSec;
    }

    public static void encode(PacketNightCubeRitualEffect msg, FriendlyByteBuf buf)
    {
        buf.m_130064_(msg.pos);
        buf.writeBoolean(msg.start);
        buf.writeFloat(msg.durationSec);
    }

    public static PacketNightCubeRitualEffect decode(FriendlyByteBuf buf)
    {
        // Java evaluates constructor arguments left to right, so these reads match the write order
        // in encode: position, boolean, float.
        return new PacketNightCubeRitualEffect(
                buf.m_130135_(),
                buf.readBoolean(),
                buf.readFloat()
        );
    }

    public static void handle(PacketNightCubeRitualEffect msg, Supplier<NetworkEvent.Context> ctx)
    {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    if (msg.start)
                    {
                        NightCubeRitualRenderer.onRitualStart(msg.pos, msg.durationSec);
                    }
                    else
                    {
                        // durationSec is still sent and decoded for a stop message, but it is not
                        // used here.
                        NightCubeRitualRenderer.onRitualStop(msg.pos);
                    }
                }));
        ctx.get().setPacketHandled(true);
    }
}
