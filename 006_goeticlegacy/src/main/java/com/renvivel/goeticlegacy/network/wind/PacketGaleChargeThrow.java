/*
 * Handles a client's request to throw a held gale charge; the packet carries no data, so both
 * constructors and encode do nothing. On the server, handle picks the hand holding a
 * GaleChargeItem, stops if that item is on cooldown, throws a charge, uses up one unless the
 * player is creative, and starts the configured cooldown.
 */
package com.renvivel.goeticlegacy.network.wind;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.wind.GaleChargeItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S packet asking the server to throw a held gale charge.
 */
public class PacketGaleChargeThrow {

    public PacketGaleChargeThrow() {}

    /**
     * Decoding constructor reads nothing, to match encode; if fields are ever added, both must
     * read and write them in the same order.
     */
    public PacketGaleChargeThrow(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the lambda on the main server thread, so inventory and world changes
        // don't race the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when the packet didn't arrive from a player, and then nothing is
            // thrown.
            if (player == null) return;

            InteractionHand hand = null;
            ItemStack stack = null;
            // The main hand is checked first, so a player holding charges in both hands throws
            // from the main hand.
            if (player.m_21205_().m_41720_() instanceof GaleChargeItem) {
                hand = InteractionHand.MAIN_HAND;
                stack = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof GaleChargeItem) {
                hand = InteractionHand.OFF_HAND;
                stack = player.m_21206_();
            }

            // Neither hand holds a gale charge, so the request is ignored.
            if (stack == null || hand == null) return;

            // Taken before shrinking, as an emptied stack reports air
            Item item = stack.m_41720_();

            // The cooldown is keyed by Item, not stack, so every stack of this item shares it and
            // repeated packets can't throw during it.
            if (player.m_36335_().m_41519_(item)) return;

            // Throw
            GaleChargeItem.throwCharge(player.m_9236_(), player, (byte) 0);

            // Consume (unless creative)
            if (!player.m_7500_()) {
                // Shrinking a stack of 1 leaves it empty, which is why item was read beforehand.
                stack.m_41774_(1);
            }

            // Set cooldown
            player.m_36335_().m_41524_(item, Config.GALE_CHARGE.cooldownTicks.get());
        });
        // Marked handled as soon as the work is queued, not after it runs.
        ctx.get().setPacketHandled(true);
    }
}
