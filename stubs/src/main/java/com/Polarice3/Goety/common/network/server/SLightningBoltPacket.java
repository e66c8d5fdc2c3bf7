// Stand-in for the Goety mod's com.Polarice3.Goety.common.network.server.SLightningBoltPacket (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.network.server;

import com.Polarice3.Goety.utils.ColorUtil;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Tells clients to draw a lightning streak from start to end. */
public class SLightningBoltPacket extends LightningPacketBase {
    public SLightningBoltPacket(Vec3 start, Vec3 end, ColorUtil color, int lifespan) {
        super(start, end, color, lifespan);
    }

    public static void encode(SLightningBoltPacket packet, FriendlyByteBuf buffer) {
        packet.write(buffer);
    }

    public static SLightningBoltPacket decode(FriendlyByteBuf buffer) {
        return read(buffer, SLightningBoltPacket::new);
    }

    // The streak is drawing only, which the stand-in does not do.
    public static void consume(SLightningBoltPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }
}
