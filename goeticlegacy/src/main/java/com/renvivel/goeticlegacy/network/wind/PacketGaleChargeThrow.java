/*
 * Client-to-server packet with no payload that asks the server to throw a gale charge held by the
 * sender. handle queues its work on the server thread and picks the hand holding a GaleChargeItem.
 * It stops if the item is on cooldown, then throws the charge. It removes one item unless
 * player.m_7500_() is true, then starts a cooldown whose length is read from config.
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
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.network.NetworkEvent;

public class PacketGaleChargeThrow {
	public PacketGaleChargeThrow() { }

	/**
	 * The decoder reads nothing, which matches encode writing nothing.
	 */
	public PacketGaleChargeThrow(FriendlyByteBuf buf) {}

	public void encode(FriendlyByteBuf buf) {}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer player = ctx.get().getSender();
			if (player == null) return;

			InteractionHand hand = null;
			ItemStack stack = null;

			// The main hand is checked first, so when both hands hold charges the main-hand stack
			// is used.
			if (player.m_21205_().m_41720_() instanceof GaleChargeItem) {
				hand = InteractionHand.MAIN_HAND;
				stack = player.m_21205_();
			} else if (player.m_21206_().m_41720_() instanceof GaleChargeItem) {
				hand = InteractionHand.OFF_HAND;
				stack = player.m_21206_();
			}
			if (stack == null || hand == null) return;

			if (player.m_36335_().m_41519_(stack.m_41720_())) {
				return;
			}

			// The Item is captured before the stack shrinks, because an emptied stack reports air
			// and the cooldown would then be keyed to the wrong item.
			Item chargeItem = stack.m_41720_();
			GaleChargeItem.throwCharge(player.m_9236_(), player, (byte)0);
			if (!player.m_7500_()) {
				stack.m_41774_(1);
			}
			player.m_36335_().m_41524_(chargeItem,
					Config.read(Config.ITEMS.galeCharge.cooldownTicks));
		});
		// The packet is marked handled at once; the queued work runs later on the server thread.
		ctx.get().setPacketHandled(true);
	}
}
