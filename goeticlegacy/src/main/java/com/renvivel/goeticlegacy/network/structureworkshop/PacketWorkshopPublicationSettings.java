/*
 * Sends the publication settings for a workshop structure to the server. There, handle validates
 * them into a WorkshopPublicationSettings and passes it to the active runtime. Only instabuild
 * players holding the workshop tool in either hand are served, and errors come back as a red chat
 * line.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.CompiledStructureDefinition;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopPublicationSettings;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PacketWorkshopPublicationSettings(
		String structureId,
		String biomeTag,
		CompiledStructureDefinition.Placement placement,
		int fixedY,
		boolean allRotations,
		int spacing,
		int separation,
		int salt
) {

	/**
	 * fixedY and salt use fixed four-byte ints, which cost the same for negative values. spacing
	 * and separation use VarInt. The field order must match decode.
	 */
	public static void encode(PacketWorkshopPublicationSettings packet, FriendlyByteBuf buffer) {
		buffer.writeUtf(packet.structureId, 128);
		buffer.writeUtf(packet.biomeTag, 128);
		buffer.writeEnum(packet.placement);
		buffer.writeInt(packet.fixedY);
		buffer.writeBoolean(packet.allRotations);
		buffer.writeVarInt(packet.spacing);
		buffer.writeVarInt(packet.separation);
		buffer.writeInt(packet.salt);
	}

	public static PacketWorkshopPublicationSettings decode(FriendlyByteBuf buffer) {
		return new PacketWorkshopPublicationSettings(
				buffer.readUtf(128), buffer.readUtf(128), buffer.readEnum(CompiledStructureDefinition.Placement.class), buffer.readInt(),
				buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt(), buffer.readInt()
		);
	}

	public static void handle(PacketWorkshopPublicationSettings packet, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null || !player.getAbilities().instabuild) return;
			ItemStack tool = find(player);
			if (tool.isEmpty()) return;
			try {
				StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
				if (runtime == null) throw new IllegalStateException("runtime unavailable");
				// The id and biome tag strings go through WorkshopPublicationSettings helpers
				// first, so a malformed value throws before anything reaches the runtime.
				WorkshopPublicationSettings settings = new WorkshopPublicationSettings(
						WorkshopPublicationSettings.requireId(packet.structureId),
						WorkshopPublicationSettings.parseBiomeTag(packet.biomeTag),
						packet.placement, packet.fixedY, packet.allRotations,
						packet.spacing, packet.separation, packet.salt
				);
				runtime.updatePublicationSettings(player, tool, settings);
			} catch (Exception failure) {
				// Unlike the object and room packets, this message is built straight from the
				// exception text.
				player.displayClientMessage(Component.literal(
						"Structure workshop: " + failure.getMessage()
				).withStyle(ChatFormatting.RED), false);
			}
			// Refreshes the open menu after success or failure; the early returns above skip it.
			player.containerMenu.broadcastChanges();
		});
		// Marked handled immediately, while the queued work runs later on the server thread.
		context.setPacketHandled(true);
	}

	/**
	 * Prefers the main hand over the offhand and returns the held stack itself.
	 */
	private static ItemStack find(ServerPlayer player) {
		if (player.getMainHandItem().getItem() instanceof StructureWorkshopToolItem) return player.getMainHandItem();
		if (player.getOffhandItem().getItem() instanceof StructureWorkshopToolItem) return player.getOffhandItem();
		return ItemStack.EMPTY;
	}
}
