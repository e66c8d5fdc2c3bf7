/*
 * Carries layout edits made in the open Myriad Tesseract menu (move or swap, compact, and the two
 * protection toggles) from client to server. Slot addresses travel packed into one int each: pack
 * turns a row and column into row*8+column, and unpack reverses this after a range check. Each
 * request carries the revision the client saw, and that revision is passed on to
 * MyriadLayoutService. On the server the packet acts only on the stack of the player's open,
 * still-valid tesseract menu, and afterwards it broadcasts both the inventory menu and the open
 * menu.
 */
package com.renvivel.goeticlegacy.network.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLayoutService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record PacketMyriadLayoutAction(PacketMyriadLayoutAction.Action action, int source, int destination, int revision) {
    public enum Action {
        MOVE_OR_SWAP,
        COMPACT,
        TOGGLE_UNIT_PROTECTION,
        TOGGLE_TYPE_PROTECTION
    }

    public static PacketMyriadLayoutAction move(MyriadAddress source, MyriadAddress destination, int revision) {
        return new PacketMyriadLayoutAction(Action.MOVE_OR_SWAP, pack(source), pack(destination), revision);
    }

    public static PacketMyriadLayoutAction compact(int revision) {
        // Compact needs no addresses, so source and destination are sent as 0 and never unpacked.
        return new PacketMyriadLayoutAction(Action.COMPACT, 0, 0, revision);
    }

    public static PacketMyriadLayoutAction toggle(MyriadAddress address, int revision) {
        return new PacketMyriadLayoutAction(Action.TOGGLE_UNIT_PROTECTION, pack(address), 0, revision);
    }

    public static PacketMyriadLayoutAction toggleType(MyriadAddress address, int revision) {
        return new PacketMyriadLayoutAction(Action.TOGGLE_TYPE_PROTECTION, pack(address), 0, revision);
    }

    public static void encode(PacketMyriadLayoutAction packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.m_130130_(packet.source);
        buffer.m_130130_(packet.destination);
        buffer.m_130130_(packet.revision);
    }

    public static PacketMyriadLayoutAction decode(FriendlyByteBuf buffer) {
        // The three ints are read back as source, destination and revision, in the order encode
        // wrote them.
        return new PacketMyriadLayoutAction(buffer.m_130066_(Action.class), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(PacketMyriadLayoutAction packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> {
            var player = context.getSender();
            // The stack is taken from the open menu, not from a hand, so the packet is ignored
            // unless a tesseract menu is open and passes its validity check for this player.
            if (player == null || !(player.f_36096_ instanceof MyriadTesseractMenu menu) || !menu.m_6875_(player)) return;
            var stack = menu.myriad();
            try {
                switch (packet.action) {
                    // The result's enum name is lowercased with Locale.ROOT to build the
                    // translation key, so locale rules cannot alter the key.
                    case MOVE_OR_SWAP -> player.m_5661_(Component.m_237115_("message.goeticlegacy.myriad.move." + MyriadLayoutService.moveOrSwap(
                            player, stack, unpack(packet.source), unpack(packet.destination), packet.revision).name().toLowerCase(Locale.ROOT)), true);
                    case COMPACT -> MyriadLayoutService.compact(player, stack, packet.revision);
                    case TOGGLE_UNIT_PROTECTION -> MyriadLayoutService.toggleUnitProtection(player, stack, unpack(packet.source), packet.revision);
                    case TOGGLE_TYPE_PROTECTION -> MyriadLayoutService.toggleTypeProtection(player, stack, unpack(packet.source), packet.revision);
                }
                // Both the player's inventory menu and the open container menu broadcast their
                // changes, because an edit to the stack can show in either.
                player.f_36095_.m_38946_();
                player.f_36096_.m_38946_();
            } catch (IllegalArgumentException ignored) {
                // Packets with out-of-range addresses are dropped.
            }
        });
        context.setPacketHandled(true);
    }

    private static int pack(MyriadAddress address) {
        // Packs row 3, column 5 as 3*8+5 = 29.
        return address.globalRow() * 8 + address.column();
    }

    private static MyriadAddress unpack(int packed) {
        // The upper bound is maxRows()*8, one past the last packed address. Negative or larger
        // values throw the exception that handle catches.
        if (packed < 0 || packed >= MyriadStorageResolver.maxRows() * 8) {
            throw new IllegalArgumentException("Invalid Myriad address");
        }
        // Unpacks 29 as row 29/8 = 3, column 29%8 = 5.
        return new MyriadAddress(packed / 8, packed % 8);
    }
}
