/*
 * Saves or deletes one connector through the held workshop tool. The client sends a connector id,
 * a type string and a role. handle applies the same sender check and hand search as
 * PacketWorkshopAction. It forwards SAVE to saveConnector and DELETE to deleteConnector on the
 * active runtime, and reports any failure through PacketWorkshopAction.failureMessage.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PacketWorkshopConnectorAction(Action action, String connectorId, String type,
        WorkshopConnector.Role role) {
    public enum Action { SAVE, DELETE }

    /**
     * Both strings use a limit of 64, which decode repeats. Type and role are sent for DELETE too,
     * but they are not passed on to deleteConnector.
     */
    public static void encode(PacketWorkshopConnectorAction packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action); buffer.m_130072_(packet.connectorId, 64);
        buffer.m_130072_(packet.type, 64); buffer.m_130068_(packet.role);
    }

    public static PacketWorkshopConnectorAction decode(FriendlyByteBuf buffer) {
        return new PacketWorkshopConnectorAction(buffer.m_130066_(Action.class),
                buffer.m_130136_(64), buffer.m_130136_(64), buffer.m_130066_(WorkshopConnector.Role.class));
    }

    public static void handle(PacketWorkshopConnectorAction packet,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_150110_().f_35937_) return;
            ItemStack tool = find(player); if (tool.m_41619_()) return;
            try {
                StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
                // Unlike the catalog request, a missing runtime is raised as an error, so the
                // sender sees "runtime unavailable" in chat.
                if (runtime == null) throw new IllegalStateException("runtime unavailable");
                // Any action other than SAVE deletes, which leaves DELETE as the only other path.
                if (packet.action == Action.SAVE)
                    runtime.saveConnector(player, tool, packet.connectorId, packet.type, packet.role);
                else runtime.deleteConnector(player, tool, packet.connectorId);
            } catch (Exception failure) {
                player.m_5661_(PacketWorkshopAction.failureMessage(failure)
                        .m_130940_(ChatFormatting.RED), false);
            }
            // Runs after success and after a reported failure alike, as in PacketWorkshopAction.
            player.f_36096_.m_38946_();
        }); context.setPacketHandled(true);
    }

    /**
     * Uses the same main-hand-first search as PacketWorkshopAction.find.
     */
    private static ItemStack find(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) return player.m_21206_();
        return ItemStack.f_41583_;
    }
}
