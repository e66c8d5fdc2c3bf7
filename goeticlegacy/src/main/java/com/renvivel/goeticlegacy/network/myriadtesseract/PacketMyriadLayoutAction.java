/*
 * Handles a request to rearrange or protect entries in the Myriad Tesseract layout, with each slot
 * address packed into one int and a revision number passed on to MyriadLayoutService. The factory
 * methods build packets on the sending side, packing addresses as row * 8 + column. handle runs on
 * the server thread and needs an open, still-valid MyriadTesseractMenu. It acts on that menu's
 * stack rather than on a held item. After each action, both the player's inventory menu and the
 * open container broadcast their changes. An out-of-range address makes unpack throw
 * IllegalArgumentException, which is caught, so the request is dropped without broadcasting.
 */
package com.renvivel.goeticlegacy.network.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLayoutService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * source and destination hold packed addresses and are 0 when an action does not use them.
 * revision is passed to the service unchanged.
 */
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
        // COMPACT never unpacks its address fields, so the zero placeholders are never checked.
        return new PacketMyriadLayoutAction(Action.COMPACT, 0, 0, revision);
    }

    public static PacketMyriadLayoutAction toggle(MyriadAddress address, int revision) {
        return new PacketMyriadLayoutAction(Action.TOGGLE_UNIT_PROTECTION, pack(address), 0, revision);
    }

    public static PacketMyriadLayoutAction toggleType(MyriadAddress address, int revision) {
        return new PacketMyriadLayoutAction(Action.TOGGLE_TYPE_PROTECTION, pack(address), 0, revision);
    }

    public static void encode(PacketMyriadLayoutAction packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.action);
        buf.writeVarInt(packet.source);
        buf.writeVarInt(packet.destination);
        buf.writeVarInt(packet.revision);
    }

    public static PacketMyriadLayoutAction decode(FriendlyByteBuf buf) {
        return new PacketMyriadLayoutAction(buf.readEnum(Action.class), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(PacketMyriadLayoutAction packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            AbstractContainerMenu container = player.containerMenu;
            // Layout changes are accepted only while the player has the tesseract menu open and it
            // is still valid.
            if (!(container instanceof MyriadTesseractMenu menu) || !menu.stillValid(player)) {
                return;
            }
            ItemStack myriad = menu.myriad();
            // The catch covers unpack and every service call in the switch. Any
            // IllegalArgumentException thrown there skips both broadcasts.
            try {
                switch (packet.action) {
                    case MOVE_OR_SWAP -> {
                        MyriadLayoutService.MoveResult result = MyriadLayoutService.moveOrSwap(player, myriad, unpack(packet.source), unpack(packet.destination), packet.revision);
                        // Only TARGET_DOES_NOT_FIT gives feedback. The true flag shows the message
                        // above the hotbar instead of in chat.
                        if (result == MyriadLayoutService.MoveResult.TARGET_DOES_NOT_FIT) {
                            player.displayClientMessage(Component.translatable("message.goeticlegacy.myriad.move.target_does_not_fit"), true);
                        }
                    }
                    case COMPACT -> {
                        MyriadLayoutService.compact(player, myriad, packet.revision);
                    }
                    case TOGGLE_UNIT_PROTECTION -> {
                        MyriadLayoutService.toggleUnitProtection(player, myriad, unpack(packet.source), packet.revision);
                    }
                    case TOGGLE_TYPE_PROTECTION -> {
                        MyriadLayoutService.toggleTypeProtection(player, myriad, unpack(packet.source), packet.revision);
                    }
                }
                // Both menus are synced because a change can show up in either one.
                player.inventoryMenu.broadcastChanges();
                player.containerMenu.broadcastChanges();
            } catch (IllegalArgumentException ignored) {
            }
        });
        context.setPacketHandled(true);
    }

    // Addresses are packed as row * 8 + column.
    private static int pack(MyriadAddress address) {
        // For example, row 3, column 5 packs to 3 * 8 + 5 = 29. Packing does no range check;
        // unpack does it on the server.
        return address.globalRow() * 8 + address.column();
    }

    private static MyriadAddress unpack(int packed) {
        // For example, if maxRows is 4, capacity is 32. Then 29 unpacks to row 3, column 5, while
        // 32 or any negative value throws.
        int capacity = MyriadStorageResolver.maxRows() * 8;
        if (packed < 0 || packed >= capacity) {
            throw new IllegalArgumentException("Invalid Myriad address");
        }
        return new MyriadAddress(packed / 8, packed % 8);
    }
}
