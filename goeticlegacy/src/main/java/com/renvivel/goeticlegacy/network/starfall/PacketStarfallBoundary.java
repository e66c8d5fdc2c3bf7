/*
 * Describes one starfall boundary state sent from server to client: its dimension and body, the
 * server tick, the applied force, the pressure and high readings, the centre and the boundary
 * settings. The canonical constructor checks every field. Because decode builds the record through
 * that constructor, a malformed or out-of-range buffer throws IllegalArgumentException instead of
 * producing a packet. Encode and decode share one fixed field order, and handle passes the packet
 * to ClientDistUtil on the main thread.
 */
package com.renvivel.goeticlegacy.network.starfall;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallBoundaryRules;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PacketStarfallBoundary(ResourceLocation dimension, int bodyId, UUID bodyUuid,
                                     long serverTick, StarfallBoundaryRules.Force force, double pressure,
                                     double high, Vec3 center,
                                     StarfallBoundaryRules.Settings settings) {

    public PacketStarfallBoundary(ResourceLocation dimension, int bodyId, UUID bodyUuid,
                                  long serverTick, StarfallBoundaryRules.Force force,
                                  double pressure, double high, Vec3 center,
                                  StarfallBoundaryRules.Settings settings) {
        // Rules: every reference is non-null, bodyId and serverTick are not negative, pressure and
        // high are finite and within 0 to 1 inclusive, and center's m_82556_() value is finite.
        // For example, pressure 1.0 passes but 1.0001 throws.
        if (dimension == null || bodyUuid == null || force == null || center == null
                || settings == null || !Double.isFinite(center.m_82556_()) || bodyId < 0
                || serverTick < 0L || !Double.isFinite(pressure)
                || pressure < 0.0 || pressure > 1.0 || !Double.isFinite(high)
                || high < 0.0 || high > 1.0) {
            throw new IllegalArgumentException("Invalid boundary envelope");
        }
        this.dimension = dimension;
        this.bodyId = bodyId;
        this.bodyUuid = bodyUuid;
        this.serverTick = serverTick;
        this.force = force;
        this.pressure = pressure;
        this.high = high;
        this.center = center;
        this.settings = settings;
    }

    public static void encode(PacketStarfallBoundary pkt, FriendlyByteBuf buf) {
        buf.m_130085_(pkt.dimension);
        buf.m_130130_(pkt.bodyId);
        buf.m_130077_(pkt.bodyUuid);
        buf.writeLong(pkt.serverTick);
        // The seven force doubles go out in this order, and decode passes them to the Force
        // constructor in the same order, so reordering either side swaps components without any
        // error.
        StarfallBoundaryRules.Force force = pkt.force;
        buf.writeDouble(force.radialX());
        buf.writeDouble(force.radialZ());
        buf.writeDouble(force.horizontal());
        buf.writeDouble(force.vertical());
        buf.writeDouble(force.acceleration());
        buf.writeDouble(force.inwardSpeed());
        buf.writeDouble(force.downwardSpeed());
        buf.writeDouble(pkt.pressure);
        buf.writeDouble(pkt.high);
        buf.writeDouble(pkt.center.f_82479_);
        buf.writeDouble(pkt.center.f_82480_);
        buf.writeDouble(pkt.center.f_82481_);
        // Settings travel as six values, and decode fills in the remaining Settings arguments from
        // the force.
        buf.writeDouble(pkt.settings.radius());
        buf.writeDouble(pkt.settings.fullRadius());
        buf.writeDouble(pkt.settings.height());
        buf.writeDouble(pkt.settings.fullHeight());
        buf.m_130130_(pkt.settings.graceTicks());
        buf.writeDouble(pkt.settings.registrationRadius());
    }

    public static PacketStarfallBoundary decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int bodyId = buf.m_130242_();
        UUID bodyUuid = buf.m_130259_();
        long serverTick = buf.readLong();
        StarfallBoundaryRules.Force force = new StarfallBoundaryRules.Force(
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
        double pressure = buf.readDouble();
        double high = buf.readDouble();
        Vec3 center = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        double radius = buf.readDouble();
        double fullRadius = buf.readDouble();
        double height = buf.readDouble();
        double fullHeight = buf.readDouble();
        int grace = buf.m_130242_();
        double registrationRadius = buf.readDouble();
        // The last three Settings arguments come from the decoded force, not from the buffer, so
        // on the receiving side they always equal force.acceleration(), inwardSpeed() and
        // downwardSpeed(). For example, a force with acceleration 0.05 produces settings holding
        // 0.05 there too.
        StarfallBoundaryRules.Settings settings = new StarfallBoundaryRules.Settings(
                radius, fullRadius, height, fullHeight,
                grace, registrationRadius, force.acceleration(), force.inwardSpeed(), force.downwardSpeed());
        return new PacketStarfallBoundary(dimension, bodyId, bodyUuid,
                serverTick, force, pressure, high, center, settings);
    }

    public static void handle(PacketStarfallBoundary pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Queued so that ClientDistUtil.starfallBoundary runs on the main thread rather than the
        // network thread.
        context.enqueueWork(() -> ClientDistUtil.starfallBoundary(pkt));
        context.setPacketHandled(true);
    }
}
