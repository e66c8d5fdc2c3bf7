/*
 * Carries one NightCube session request (session, request id, revision, action, slots, page,
 * expected source stack and entry id) to NightCubeSessionService.action. encode and decode share
 * one field order, and both bound the expected stack's NBT through NightCubePacketBounds. handle
 * makes the service call inside the enqueued task and drops the request when the context has no
 * sender.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PacketNightCubeSessionAction(
    UUID sessionId,
    long requestId,
    int revision,
    NightCubeSessionService.Action action,
    int physicalSlot,
    int sourceSlot,
    int page,
    ItemStack expectedSource,
    String entryId) {

    public PacketNightCubeSessionAction(UUID sessionId, long requestId, int revision, NightCubeSessionService.Action action,
                                        int physicalSlot, int sourceSlot, int page, ItemStack expectedSource) {
        // Callers without an entry get "" for entryId, the same value encode writes in place of
        // null.
        this(sessionId, requestId, revision, action, physicalSlot, sourceSlot, page, expectedSource, "");
    }

    public static void encode(PacketNightCubeSessionAction msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.sessionId);
        buf.writeLong(msg.requestId);
        buf.m_130130_(msg.revision);
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.physicalSlot);
        buf.m_130130_(msg.sourceSlot);
        buf.m_130130_(msg.page);
        // A null expected stack is written as ItemStack.f_41583_.
        ItemStack expected = msg.expectedSource() == null ? ItemStack.f_41583_ : msg.expectedSource();
        NightCubePacketBounds.checkStack(expected, new int[] {0});
        buf.m_130055_(expected);
        // Entry ids are capped at 256 on both write and read.
        buf.m_130072_(msg.entryId() == null ? "" : msg.entryId(), 256);
    }

    public static PacketNightCubeSessionAction decode(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        long requestId = buf.readLong();
        int revision = buf.m_130242_();
        NightCubeSessionService.Action action = buf.m_130066_(NightCubeSessionService.Action.class);
        int physicalSlot = buf.m_130242_();
        int sourceSlot = buf.m_130242_();
        int page = buf.m_130242_();
        // Comparing readerIndex before and after the read gives the stack's encoded size; the cap
        // is 65,536 + 64 = 65,600 bytes, and the NBT check runs on the decoded stack afterwards.
        int expectedSourceStart = buf.readerIndex();
        ItemStack expected = buf.m_130267_();
        int expectedSourceWireBytes = buf.readerIndex() - expectedSourceStart;
        if (expectedSourceWireBytes > 65_536 + 64)
            throw new IllegalArgumentException("NightCube expected source exceeds 65536 bytes on the wire");
        // With a fresh zero budget and a single stack, only the 65,536-byte per-stack limit can
        // trigger.
        NightCubePacketBounds.checkStack(expected, new int[] {0});
        return new PacketNightCubeSessionAction(sessionId, requestId, revision, action, physicalSlot, sourceSlot,
            page, expected, buf.m_130136_(256));
    }

    public static void handle(PacketNightCubeSessionAction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) NightCubeSessionService.action(player, msg.sessionId, msg.requestId, msg.revision,
                msg.action, msg.physicalSlot, msg.sourceSlot, msg.page, msg.expectedSource, msg.entryId);
        });
        ctx.get().setPacketHandled(true);
    }
}
