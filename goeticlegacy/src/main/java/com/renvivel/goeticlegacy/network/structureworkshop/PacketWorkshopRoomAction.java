/*
 * Applies one room-composition edit from the client to the workshop tool held in the main hand.
 * SAVE_SLOT, ADD_CANDIDATE and REMOVE_CANDIDATE act on a slot with an optional selected project,
 * DELETE_SLOT removes a slot by id, and REPORT asks the runtime to describe the composition.
 * encode and decode share one field order, and handle runs the edit on the server thread.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PacketWorkshopRoomAction(
		Action action,
		String slotId,
		int rotation,
		int emptyWeight,
		int candidateWeight,
		String uniqueKey,
		String selectedProjectId
) {

	public enum Action {
		SAVE_SLOT,
		ADD_CANDIDATE,
		REMOVE_CANDIDATE,
		DELETE_SLOT,
		REPORT
	}

	public static void encode(PacketWorkshopRoomAction packet, FriendlyByteBuf buffer) {
		buffer.writeEnum(packet.action);
		buffer.writeUtf(packet.slotId, 64);
		buffer.writeVarInt(packet.rotation);
		buffer.writeVarInt(packet.emptyWeight);
		buffer.writeVarInt(packet.candidateWeight);
		buffer.writeUtf(packet.uniqueKey, 64);
		// selectedProjectId is capped at 36 characters, a UUID string's length, and handle treats
		// a blank value as no selection.
		buffer.writeUtf(packet.selectedProjectId, 36);
	}

	public static PacketWorkshopRoomAction decode(FriendlyByteBuf buffer) {
		return new PacketWorkshopRoomAction(
				buffer.readEnum(Action.class), buffer.readUtf(64), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(64), buffer.readUtf(36)
		);
	}

	public static void handle(PacketWorkshopRoomAction packet, Supplier<NetworkEvent.Context> supplier) {
		supplier.get().enqueueWork(() -> {
			ServerPlayer player = supplier.get().getSender();
			if (player == null || !player.getAbilities().instabuild) return;
			ItemStack core = player.getMainHandItem();
			// Only the main hand is checked here, unlike the object and settings packets, which
			// also accept the offhand.
			if (!(core.getItem() instanceof StructureWorkshopToolItem)) return;
			try {
				StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
				if (runtime == null) throw new IllegalStateException("runtime unavailable");
				// A blank id becomes null instead of a parse error. Any other text that is not a
				// UUID throws and is reported below.
				UUID selected = packet.selectedProjectId.isBlank() ? null : UUID.fromString(packet.selectedProjectId);
				switch (packet.action) {
					// rotation is passed through as sent, with no range fold here. emptyWeight is
					// read only by this action, and candidateWeight and uniqueKey only by
					// ADD_CANDIDATE.
					case SAVE_SLOT -> runtime.saveRoomSlot(
							player, core, selected, packet.slotId, packet.rotation, packet.emptyWeight
					);
					case ADD_CANDIDATE -> runtime.addRoomCandidate(
							player, core, selected, packet.slotId, packet.candidateWeight, packet.uniqueKey
					);
					case REMOVE_CANDIDATE -> runtime.removeRoomCandidate(player, core, selected, packet.slotId);
					case DELETE_SLOT -> runtime.deleteRoomSlot(player, core, packet.slotId);
					case REPORT -> runtime.describeRoomComposition(player, core);
				}
			} catch (Exception failure) {
				player.displayClientMessage(PacketWorkshopAction.failureMessage(failure).withStyle(ChatFormatting.RED), false);
			}
			player.containerMenu.broadcastChanges();
		});
		supplier.get().setPacketHandled(true);
	}
}
