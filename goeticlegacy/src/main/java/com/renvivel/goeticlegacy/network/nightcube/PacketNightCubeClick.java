/*
 * Carries a menu click's menu id, revision, slot, button and click type; encode and decode must
 * keep the same field order because the buffer holds bare values with no tags.
 */
package com.renvivel.goeticlegacy.network.nightcube;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.ClickType;
import net.minecraftforge.network.NetworkEvent;

public record PacketNightCubeClick(int menuId, int revision, int slot, int button, ClickType type) {
    public static void encode(PacketNightCubeClick msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.menuId);
        buf.m_130130_(msg.revision);
        buf.writeInt(msg.slot);
        buf.writeInt(msg.button);
        buf.m_130068_(msg.type);
    }

    public static PacketNightCubeClick decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads follow the write order in
        // encode.
        return new PacketNightCubeClick(buf.m_130242_(), buf.m_130242_(), buf.readInt(), buf.readInt(), buf.m_130066_(ClickType.class));
    }

    public static void handle(PacketNightCubeClick msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().setPacketHandled(true);
    }
}
