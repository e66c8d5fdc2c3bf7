package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.common.unholyscroll.ScrollFocusDeckSync;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S packet — cycles the Unholy Scroll focus by one slot in the given direction.
 */
public record PacketCycleScrollFocus(int direction, int sourceSlot, long revision) {

    /**
     * Encodes the scroll-cycle request into the wire buffer.
     */
    public static void encode(PacketCycleScrollFocus packet, FriendlyByteBuf buf) {
        // Only the low byte is sent and readByte sign-extends it, so -1 and 1 survive the round
        // trip.
        buf.writeByte(packet.direction);
        buf.m_130130_(packet.sourceSlot);
        buf.m_130103_(packet.revision);
    }

    /**
     * Decodes a scroll-cycle request from the wire buffer.
     */
    public static PacketCycleScrollFocus decode(FriendlyByteBuf buf) {
        return new PacketCycleScrollFocus(buf.readByte(), buf.m_130242_(), buf.m_130258_());
    }

    /**
     * Advances the selection unless a menu is open, a cast is active, or the snapshot is stale.
     */
    public static void handle(PacketCycleScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            // Only single steps of -1 or 1 are accepted; anything else is dropped without a reply.
            if (player == null || packet.direction != -1 && packet.direction != 1) return;
            // Runs before the rejection checks, so even a rejected request pushes any pending deck
            // change to the client.
            ScrollFocusDeckSync.syncIfChanged(player);
            // f_36096_ and f_36095_ are compared by reference. A stale sourceSlot or revision from
            // the client also rejects the request.
            if (player.f_36096_ != player.f_36095_
                    || UnholyScrollCastTracker.isCasting(player)
                    || !ScrollFocusDeckSync.matchesSnapshot(player, packet.sourceSlot, packet.revision)) return;
            ItemStack scroll = PacketUnholyScrollCast.findUnholyScrollInCurios(player);
            // A missing handler yields null, which fails instanceof, so the request just ends.
            if (scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null)
                    instanceof UnholyScrollFocusBagItemHandler handler
                    && handler.cycleSelection(packet.direction)) {
                // A second sync goes out only when cycleSelection reports a change.
                ScrollFocusDeckSync.syncIfChanged(player);
            }
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Sends a scroll-cycle request from the client.
     */
    public static void sendToServer(int direction, int sourceSlot, long revision) {
        ModNetwork.INSTANCE.sendToServer(new PacketCycleScrollFocus(direction, sourceSlot, revision));
    }
}
