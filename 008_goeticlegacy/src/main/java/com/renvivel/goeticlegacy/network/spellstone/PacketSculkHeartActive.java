/*
 * Client-to-server trigger with no payload: sendToServer posts an empty message, and handle, run
 * on the server thread through enqueueWork, finds the sender's Sculk Heart, refuses while that
 * heart's item is on cooldown, starts an 80-tick cooldown and fires one Sonic Boom through
 * SculkHeartHandler.
 */
package com.renvivel.goeticlegacy.network.spellstone;

import com.renvivel.goeticlegacy.event.spellstone.SculkHeartHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server 檢查 Sculk Heart 與 cooldown，通過後發出 Sonic Boom。
 */
public class PacketSculkHeartActive {

    public static void sendToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketSculkHeartActive());
    }

    public static void encode(PacketSculkHeartActive msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static PacketSculkHeartActive decode(FriendlyByteBuf buf) {
        return new PacketSculkHeartActive();
    }

    public static void handle(PacketSculkHeartActive msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when no player connection sent this packet, so there is nobody to
            // check or fire from.
            if (player == null) return;

            ItemStack heart = SculkHeartHandler.findSculkHeart(player);
            if (heart.m_41619_()) return; // 沒裝 Sculk Heart

            // Cooldown 檢查：直接 query Server 端 CooldownTracker（防 hack）
            if (player.m_36335_().m_41519_(heart.m_41720_())) return;

            // 設 cooldown 4 秒 = 80 ticks
            player.m_36335_().m_41524_(heart.m_41720_(), 80);

            // 發 Sonic Boom 一次
            SculkHeartHandler.fireSonicBoom(player);
        });
        // Marked handled as soon as the work is queued; the checks and the boom happen later in
        // the queued task.
        ctx.get().setPacketHandled(true);
    }
}
