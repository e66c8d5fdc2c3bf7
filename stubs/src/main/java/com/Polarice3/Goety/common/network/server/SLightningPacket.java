// Stand-in for the Goety mod's com.Polarice3.Goety.common.network.server.SLightningPacket (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.network.server;

import com.Polarice3.Goety.utils.ColorUtil;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Tells clients to draw a lightning streak from start to end. */
public class SLightningPacket extends LightningPacketBase {
    public SLightningPacket(Vec3 start, Vec3 end, ColorUtil color, int lifespan) {
        super(start, end, color, lifespan);
    }

    public static void encode(SLightningPacket packet, FriendlyByteBuf buffer) {
        packet.write(buffer);
    }

    public static SLightningPacket decode(FriendlyByteBuf buffer) {
        return read(buffer, SLightningPacket::new);
    }

    // The streak is drawing only, which the stand-in does not do.
    public static void consume(SLightningPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }
}
