// Stand-in for the Goety mod's com.Polarice3.Goety.common.network.server.SLightningPacket (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.network.server;

import com.Polarice3.Goety.utils.ColorUtil;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Tells clients to draw a lightning streak from start to end. */
public class SLightningPacket {
    private final Vec3 start;
    private final Vec3 end;
    private final ColorUtil color;
    private final int lifespan;

    public SLightningPacket(Vec3 start, Vec3 end, ColorUtil color, int lifespan) {
        this.start = start;
        this.end = end;
        this.color = color;
        this.lifespan = lifespan;
    }

    public static void encode(SLightningPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.start.f_82479_);
        buffer.writeDouble(packet.start.f_82480_);
        buffer.writeDouble(packet.start.f_82481_);
        buffer.writeDouble(packet.end.f_82479_);
        buffer.writeDouble(packet.end.f_82480_);
        buffer.writeDouble(packet.end.f_82481_);
        buffer.writeInt(Math.round(packet.color.red * 255.0F) << 16 | Math.round(packet.color.green * 255.0F) << 8 | Math.round(packet.color.blue * 255.0F));
        buffer.writeInt(packet.lifespan);
    }

    public static SLightningPacket decode(FriendlyByteBuf buffer) {
        Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 end = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return new SLightningPacket(start, end, new ColorUtil(buffer.readInt()), buffer.readInt());
    }

    // The streak is drawing only, which the stand-in does not do.
    public static void consume(SLightningPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }

    public Vec3 getStart() {
        return this.start;
    }

    public Vec3 getEnd() {
        return this.end;
    }

    public ColorUtil getColor() {
        return this.color;
    }

    public int getLifespan() {
        return this.lifespan;
    }
}
