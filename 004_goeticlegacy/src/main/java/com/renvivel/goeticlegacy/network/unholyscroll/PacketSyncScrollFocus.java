package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C packet — syncs the Unholy Scroll Focus state to the client.
 * Includes: focusStack, spellDisplayName, and optional charging state.
 */
public class PacketSyncScrollFocus {
    private final ItemStack focusStack;
    private final String spellDisplayName;
    private final int chargeTime;
    private final boolean resetCharging; // If true, stop charging on this update

    /**
     * Defaults to chargeTime 0 and resetCharging false.
     */
    public PacketSyncScrollFocus(ItemStack focusStack, String spellDisplayName) {
        this(focusStack, spellDisplayName, 0, false);
    }

    public PacketSyncScrollFocus(ItemStack focusStack, String spellDisplayName, int chargeTime) {
        this(focusStack, spellDisplayName, chargeTime, false);
    }

    public PacketSyncScrollFocus(ItemStack focusStack, String spellDisplayName, int chargeTime, boolean resetCharging) {
        // focusStack must not be null; this call would throw.
        this.focusStack = focusStack.m_41777_(); // Copy stack
        this.spellDisplayName = spellDisplayName;
        this.chargeTime = chargeTime;
        this.resetCharging = resetCharging;
    }

    /**
     * Encodes the Focus display state into the wire buffer.
     */
    public static void encode(PacketSyncScrollFocus packet, FriendlyByteBuf buf) {
        // Order (stack, name, charge time, flag) must match decode.
        buf.m_130055_(packet.focusStack);
        buf.m_130070_(packet.spellDisplayName);
        buf.writeInt(packet.chargeTime);
        buf.writeBoolean(packet.resetCharging);
    }

    /**
     * Reconstructs the Focus display state from the wire buffer.
     */
    public static PacketSyncScrollFocus decode(FriendlyByteBuf buf) {
        ItemStack focusStack = buf.m_130267_();
        String spellDisplayName = buf.m_130277_();
        // Charge time is read as a full 4-byte int, matching writeInt in encode.
        int chargeTime = buf.readInt();
        boolean resetCharging = buf.readBoolean();
        return new PacketSyncScrollFocus(focusStack, spellDisplayName, chargeTime, resetCharging);
    }

    /**
     * Applies the authoritative Focus display state on the client.
     */
    public static void handle(PacketSyncScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Update runs before the stop, so a reset packet still applies the new stack, name and
            // charge time first.
            ClientDistUtil.updateScrollFocus(packet.focusStack, packet.spellDisplayName, packet.chargeTime);
            if (packet.resetCharging) {
                ClientDistUtil.stopScrollFocusCharging();
            }
        });
        context.get().setPacketHandled(true);
    }
}
