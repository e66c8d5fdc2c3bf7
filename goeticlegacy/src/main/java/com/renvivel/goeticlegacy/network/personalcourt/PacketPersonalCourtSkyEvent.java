/*
 * Asks one player's client to play the sky event for a level just completed, passing the level
 * number to PersonalCourtSkyEventDirector.trigger on the client's main thread.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtSkyEventDirector;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Tells a player's client to play the sky event for a completed level. */
public record PacketPersonalCourtSkyEvent(int completedLevel) {

    public static void send(ServerPlayer player, int completedLevel) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketPersonalCourtSkyEvent(completedLevel));
    }

    public static void encode(PacketPersonalCourtSkyEvent msg, FriendlyByteBuf buf) {
        // This write pairs with the read in decode, and the two calls must stay matched or the
        // level is misread.
        buf.m_130130_(msg.completedLevel);
    }

    public static PacketPersonalCourtSkyEvent decode(FriendlyByteBuf buf) {
        return new PacketPersonalCourtSkyEvent(buf.m_130242_());
    }

    public static void handle(PacketPersonalCourtSkyEvent msg, Supplier<NetworkEvent.Context> ctx) {
        // Only a client runs the trigger, so the client-only director is never reached when this
        // handler runs on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                PersonalCourtSkyEventDirector.trigger(msg.completedLevel)));
        ctx.get().setPacketHandled(true);
    }
}
