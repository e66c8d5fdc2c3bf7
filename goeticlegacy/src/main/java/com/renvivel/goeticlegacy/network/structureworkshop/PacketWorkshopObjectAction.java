/*
 * Carries one structure-workshop edit from client to server and applies it there. The client
 * builds the record, encode and decode move it over the wire field by field, and handle runs the
 * chosen Action against the active StructureWorkshopRuntime on the server thread. The record
 * serves every Action, so each Action reads only some fields: objectId names the module, pool or
 * assembly being edited, while first to fifth carry a weight, a rotation index or the five limit
 * values. Pool-entry and assembly edits check expectedRevision before they change anything.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopAssemblyProject;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.network.NetworkEvent;

public record PacketWorkshopObjectAction(
		Action action,
		String objectId,
		String name,
		String moduleId,
		String connectorId,
		String poolId,
		int first,
		int second,
		int third,
		int fourth,
		int fifth,
		boolean flag,
		String uniqueKey,
		long expectedRevision
) {

	/**
	 * Shorthand for callers that send no revision; expectedRevision becomes -1.
	 */
	public PacketWorkshopObjectAction(Action action, String objectId, String name, String moduleId, String connectorId, String poolId, int first, int second, int third, int fourth, int fifth, boolean flag, String uniqueKey) {
		this(action, objectId, name, moduleId, connectorId, poolId, first, second, third, fourth, fifth, flag, uniqueKey, -1L);
	}

	public enum Action {
		RENAME_MODULE,
		DELETE_MODULE,
		CREATE_POOL,
		RENAME_POOL,
		DELETE_POOL,
		UPSERT_POOL_ENTRY,
		REMOVE_POOL_ENTRY,
		CREATE_ASSEMBLY,
		RENAME_ASSEMBLY,
		DELETE_ASSEMBLY,
		SET_ROOT,
		SET_LIMITS,
		UPSERT_BINDING,
		CLOSE_BINDING,
		REMOVE_BINDING,
		START_ASSEMBLY_PREVIEW,
		APPROVE_ASSEMBLY_PREVIEW,
		CLEAN_ASSEMBLY_PREVIEW,
		TELEPORT_ASSEMBLY_PREVIEW
	}

	/**
	 * The order here must match decode exactly. Id fields allow 36 characters, the length of a
	 * canonical UUID string. Every string is written whatever the Action, so unused ones still
	 * need a value, and FriendlyByteBuf rejects a string over its limit.
	 */
	public static void encode(PacketWorkshopObjectAction packet, FriendlyByteBuf buffer) {
		buffer.writeEnum(packet.action);
		buffer.writeUtf(packet.objectId, 36);
		buffer.writeUtf(packet.name, 64);
		buffer.writeUtf(packet.moduleId, 36);
		buffer.writeUtf(packet.connectorId, 64);
		buffer.writeUtf(packet.poolId, 36);
		buffer.writeVarInt(packet.first);
		buffer.writeVarInt(packet.second);
		buffer.writeVarInt(packet.third);
		buffer.writeVarInt(packet.fourth);
		buffer.writeVarInt(packet.fifth);
		buffer.writeBoolean(packet.flag);
		buffer.writeUtf(packet.uniqueKey, 64);
		buffer.writeLong(packet.expectedRevision);
	}

	/**
	 * Reads in encode's order with the same length caps, so an oversized string fails during
	 * decoding, before handle runs.
	 */
	public static PacketWorkshopObjectAction decode(FriendlyByteBuf buffer) {
		return new PacketWorkshopObjectAction(
				buffer.readEnum(Action.class),
				buffer.readUtf(36),
				buffer.readUtf(64),
				buffer.readUtf(36),
				buffer.readUtf(64),
				buffer.readUtf(36),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readBoolean(),
				buffer.readUtf(64),
				buffer.readLong()
		);
	}

	/**
	 * The work is queued onto the server thread, and the packet is marked handled at once, before
	 * that work runs. A sender who is not in instabuild mode, or who holds no workshop tool, is
	 * ignored silently, and the menu is not refreshed.
	 */
	public static void handle(PacketWorkshopObjectAction packet, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null || !player.getAbilities().instabuild) return;
			ItemStack tool = find(player);
			if (tool.isEmpty()) return;
			try {
				StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
				// Any failure from here on, including a malformed UUID from id, is caught below
				// and shown to the player in red.
				if (runtime == null) throw new IllegalStateException("runtime unavailable");
				switch (packet.action) {
					case RENAME_MODULE -> runtime.renameModuleProject(player, tool, id(packet.objectId), packet.name);
					case DELETE_MODULE -> runtime.deleteModuleProject(player, tool, id(packet.objectId));
					case CREATE_POOL -> runtime.createRoomPool(player, tool, packet.name);
					case RENAME_POOL -> runtime.renameRoomPool(player, tool, id(packet.objectId), packet.name);
					case DELETE_POOL -> runtime.deleteRoomPool(player, tool, id(packet.objectId));
					case UPSERT_POOL_ENTRY -> {
						// The revision check comes first, so when it throws the entry is left
						// unchanged. The same order guards every root, limit and binding edit
						// below.
						runtime.requireRoomPoolRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.upsertRoomPoolEntry(
								player, tool, id(packet.objectId), id(packet.moduleId), packet.connectorId,
								packet.first, packet.flag, packet.uniqueKey
						);
					}
					case REMOVE_POOL_ENTRY -> {
						runtime.requireRoomPoolRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.removeRoomPoolEntry(player, tool, id(packet.objectId), id(packet.moduleId), packet.connectorId);
					}
					case CREATE_ASSEMBLY -> runtime.createAssembly(player, tool, packet.name, id(packet.moduleId));
					case RENAME_ASSEMBLY -> runtime.renameAssembly(player, tool, id(packet.objectId), packet.name);
					case DELETE_ASSEMBLY -> runtime.deleteAssembly(player, tool, id(packet.objectId));
					case SET_ROOT -> {
						runtime.requireAssemblyRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.setAssemblyRoot(player, tool, id(packet.objectId), id(packet.moduleId));
					}
					case SET_LIMITS -> {
						runtime.requireAssemblyRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.setAssemblyLimits(player, tool, id(packet.objectId), new WorkshopAssemblyProject.Limits(
								packet.first, packet.second, packet.third, packet.fourth, packet.fifth
						));
					}
					case UPSERT_BINDING -> {
						runtime.requireAssemblyRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.upsertAssemblyBinding(
								player, tool, id(packet.objectId), id(packet.moduleId),
								packet.connectorId, id(packet.poolId)
						);
					}
					case CLOSE_BINDING -> {
						runtime.requireAssemblyRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.closeAssemblyConnector(player, tool, id(packet.objectId), id(packet.moduleId), packet.connectorId);
					}
					case REMOVE_BINDING -> {
						runtime.requireAssemblyRevision(player, id(packet.objectId), packet.expectedRevision);
						runtime.removeAssemblyBinding(player, tool, id(packet.objectId), id(packet.moduleId), packet.connectorId);
					}
					// floorMod keeps the index in 0..3 for any int. For example, -1 maps to 3 and
					// 6 maps to 2, so the lookup into Rotation's four values stays in bounds.
					case START_ASSEMBLY_PREVIEW -> runtime.beginAssemblyPreview(
							player, tool, id(packet.objectId), Rotation.values()[Math.floorMod(packet.first, 4)]
					);
					case APPROVE_ASSEMBLY_PREVIEW -> runtime.approveAssemblyPreview(player, tool, id(packet.objectId));
					case CLEAN_ASSEMBLY_PREVIEW -> runtime.cleanAssemblyPreview(player, tool, id(packet.objectId));
					// Unlike every other action here, this call receives no tool stack.
					case TELEPORT_ASSEMBLY_PREVIEW -> runtime.teleportAssemblyPreview(player, id(packet.objectId));
				}
			} catch (Exception failure) {
				player.displayClientMessage(PacketWorkshopAction.failureMessage(failure).withStyle(ChatFormatting.RED), false);
			}
			// Runs after both success and failure, so the open menu sends any changed slots back
			// to the client.
			player.containerMenu.broadcastChanges();
		});
		context.setPacketHandled(true);
	}

	/**
	 * Throws IllegalArgumentException for text that is not a UUID, and handle reports it as a
	 * failure.
	 */
	private static UUID id(String value) {
		return UUID.fromString(value);
	}

	/**
	 * The main hand wins when both hands hold a workshop tool. The held stack itself is returned,
	 * so runtime changes to it change the item in hand.
	 */
	private static ItemStack find(ServerPlayer player) {
		if (player.getMainHandItem().getItem() instanceof StructureWorkshopToolItem) return player.getMainHandItem();
		if (player.getOffhandItem().getItem() instanceof StructureWorkshopToolItem) return player.getOffhandItem();
		return ItemStack.EMPTY;
	}
}
