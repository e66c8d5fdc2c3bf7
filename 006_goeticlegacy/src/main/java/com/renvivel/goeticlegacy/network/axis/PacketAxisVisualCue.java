/*
 * Sends an `AxisVisualCue` from the server to clients near its origin and hands it to
 * `AxisVisualManager` on the client. `encode` writes the cue's fields in a fixed order, and
 * `decode` must read them back in that same order. `handle` queues the hand-off on the main thread
 * and runs it only on the client distribution.
 */
package com.renvivel.goeticlegacy.network.axis;

import com.renvivel.goeticlegacy.client.axis.AxisVisualManager;
import com.renvivel.goeticlegacy.common.axis.AxisVisualCue;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketAxisVisualCue(AxisVisualCue cue) {
    public static void sendNear(ServerLevel level, AxisVisualCue cue, double radius) {
        Vec3 origin = cue.origin();
        // The target point pairs the origin with the level's dimension key. Players in other
        // dimensions receive nothing, even when their coordinates fall inside the radius.
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(origin.f_82479_, origin.f_82480_, origin.f_82481_, radius, level.m_46472_())),
                new PacketAxisVisualCue(cue));
    }

    public static void encode(PacketAxisVisualCue packet, FriendlyByteBuf buf) {
        AxisVisualCue cue = packet.cue;
        buf.m_130068_(cue.type());
        buf.m_130077_(cue.castId());
        writeVec(buf, cue.origin());
        buf.writeFloat(cue.yaw());
        buf.m_130130_(cue.durationTicks());
        buf.writeLong(cue.seed());
        // The count goes before the nodes so `decode` knows how many vectors to read. `decode`
        // accepts at most 16, so a cue with more nodes than that fails on the receiving side.
        buf.m_130130_(cue.nodes().size());
        for (Vec3 node : cue.nodes()) {
            writeVec(buf, node);
        }
    }

    public static PacketAxisVisualCue decode(FriendlyByteBuf buf) {
        AxisVisualCue.Type type = buf.m_130066_(AxisVisualCue.Type.class);
        UUID castId = buf.m_130259_();
        Vec3 origin = readVec(buf);
        float yaw = buf.readFloat();
        int durationTicks = buf.m_130242_();
        long seed = buf.readLong();
        int nodeCount = buf.m_130242_();
        // Reject oversized node lists before allocating
        if (nodeCount < 0 || nodeCount > 16) {
            // Throwing here fails decoding of the whole packet, so a count of 17 or a negative
            // count never reaches `handle`.
            throw new IllegalArgumentException("Invalid Axis visual node count: " + nodeCount);
        }
        List<Vec3> nodes = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            nodes.add(readVec(buf));
        }
        return new PacketAxisVisualCue(new AxisVisualCue(type, castId, origin, yaw, durationTicks, seed, nodes));
    }

    public static void handle(PacketAxisVisualCue packet, Supplier<NetworkEvent.Context> ctx) {
        // The nested lambdas keep the reference to `AxisVisualManager` inside a supplier that is
        // invoked only on `Dist.CLIENT`.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AxisVisualManager.accept(packet.cue)));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Each vector takes 24 bytes: three doubles, written in the order that `readVec` passes them
     * to the `Vec3` constructor.
     */
    private static void writeVec(FriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.f_82479_);
        buf.writeDouble(vec.f_82480_);
        buf.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
