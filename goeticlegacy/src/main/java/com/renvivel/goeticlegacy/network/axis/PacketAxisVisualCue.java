/*
 * Sends an AxisVisualCue from the server to every player within a radius of the cue's origin, in
 * the same level. On the client the cue goes to AxisVisualManager. The encoding is fixed scalar
 * fields followed by a counted list of node positions. decode throws rather than build a cue with
 * more than 16 nodes.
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

    /**
     * The target point is centred on the cue origin, and radius is the distance limit. The level's
     * m_46472_ value restricts delivery to players in that level.
     */
    public static void sendNear(ServerLevel level, AxisVisualCue cue, double radius) {
        Vec3 origin = cue.origin();
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(origin.f_82479_, origin.f_82480_,
                        origin.f_82481_, radius, level.m_46472_())), new PacketAxisVisualCue(cue));
    }

    public static void encode(PacketAxisVisualCue packet, FriendlyByteBuf buffer) {
        AxisVisualCue cue = packet.cue;
        buffer.m_130068_(cue.type());
        buffer.m_130077_(cue.castId());
        writeVec(buffer, cue.origin());
        buffer.writeFloat(cue.yaw());
        buffer.m_130130_(cue.durationTicks());
        buffer.writeLong(cue.seed());
        // The node count is written before the nodes so decode knows how many vectors follow. For
        // example, 3 nodes take the count plus 72 bytes of doubles.
        buffer.m_130130_(cue.nodes().size());
        for (Vec3 node : cue.nodes()) {
            writeVec(buffer, node);
        }
    }

    public static PacketAxisVisualCue decode(FriendlyByteBuf buffer) {
        AxisVisualCue.Type type = buffer.m_130066_(AxisVisualCue.Type.class);
        UUID castId = buffer.m_130259_();
        Vec3 origin = readVec(buffer);
        float yaw = buffer.readFloat();
        int duration = buffer.m_130242_();
        long seed = buffer.readLong();
        int count = buffer.m_130242_();
        // encode does not apply this limit, so a cue carrying more than 16 nodes encodes fine but
        // throws on the receiving side. A negative count is also refused, before it can reach the
        // ArrayList capacity.
        if (count < 0 || count > 16) {
            throw new IllegalArgumentException("Invalid Axis visual node count: " + count);
        }
        List<Vec3> nodes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            nodes.add(readVec(buffer));
        }
        return new PacketAxisVisualCue(new AxisVisualCue(type, castId, origin, yaw, duration, seed, nodes));
    }

    public static void handle(PacketAxisVisualCue packet, Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the nested supplier only on the client distribution, so
        // AxisVisualManager is never touched on a dedicated server.
        context.get()
                .enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> AxisVisualManager.accept(packet.cue)));
        context.get().setPacketHandled(true);
    }

    /**
     * Writes three doubles (24 bytes) in the same field order that readVec passes back to the Vec3
     * constructor.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

}
