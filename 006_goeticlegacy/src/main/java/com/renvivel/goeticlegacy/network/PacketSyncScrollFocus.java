/*
 * Server-to-client packet that pushes a focus stack and a spell display name into
 * ScrollFocusOverlay. encode writes the stack and then the string, and decode must read them back
 * in that same order.
 */
package com.renvivel.goeticlegacy.network;

import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncScrollFocus {
    private final ItemStack focusStack;
    private final String spellDisplayName;

    public PacketSyncScrollFocus(ItemStack focusStack, String spellDisplayName) {
        // Stores the result of m_41777_ rather than the caller's stack; decode also goes through
        // this constructor.
        this.focusStack = focusStack.m_41777_();
        this.spellDisplayName = spellDisplayName;
    }

    public static void encode(PacketSyncScrollFocus packet, FriendlyByteBuf buf) {
        buf.m_130055_(packet.focusStack);
        buf.m_130070_(packet.spellDisplayName);
    }

    public static PacketSyncScrollFocus decode(FriendlyByteBuf buf) {
        ItemStack focusStack = buf.m_130267_();
        String spellDisplayName = buf.m_130277_();
        return new PacketSyncScrollFocus(focusStack, spellDisplayName);
    }

    public static void handle(PacketSyncScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Runs in the client's queued main-thread task, where the overlay state is updated.
            ScrollFocusOverlay.updateFocus(packet.focusStack, packet.spellDisplayName);
        });
        context.get().setPacketHandled(true);
    }
}
