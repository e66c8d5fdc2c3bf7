/*
 * Sends the selected focus, its spell display name, a charge time and a reset flag from server to
 * client. There, handle passes them to ClientDistUtil on the main thread. updateScrollFocus always
 * runs first, and stopScrollFocusCharging follows only when the reset flag is set.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncScrollFocus {

    private final ItemStack focusStack;
    private final String spellDisplayName;
    private final int chargeTime;

    private final boolean resetCharging;

    /**
     * The shorter constructors default chargeTime to 0 and resetCharging to false.
     * PacketUnholyScrollCast uses the three-argument form, so its updates never reset charging.
     */
    public PacketSyncScrollFocus(ItemStack focusStack, String spellDisplayName) {
        this(focusStack, spellDisplayName, 0, false);
    }

    public PacketSyncScrollFocus(ItemStack focusStack, String spellDisplayName, int chargeTime) {
        this(focusStack, spellDisplayName, chargeTime, false);
    }

    public PacketSyncScrollFocus(
        ItemStack focusStack,
        String spellDisplayName,
        int chargeTime,
        boolean resetCharging
    ) {
        // The packet keeps the result of m_41777_ on the given stack, not the caller's object;
        // decode goes through this constructor as well.
        this.focusStack = focusStack.m_41777_();
        this.spellDisplayName = spellDisplayName;
        this.chargeTime = chargeTime;
        this.resetCharging = resetCharging;
    }

    /**
     * The field order (stack, name, int, boolean) must stay the same in decode.
     */
    public static void encode(PacketSyncScrollFocus packet, FriendlyByteBuf buf) {
        buf.m_130055_(packet.focusStack);
        buf.m_130070_(packet.spellDisplayName);
        buf.writeInt(packet.chargeTime);
        buf.writeBoolean(packet.resetCharging);
    }

    public static PacketSyncScrollFocus decode(FriendlyByteBuf buf) {
        ItemStack focusStack = buf.m_130267_();
        String spellDisplayName = buf.m_130277_();
        int chargeTime = buf.readInt();
        boolean resetCharging = buf.readBoolean();
        return new PacketSyncScrollFocus(focusStack, spellDisplayName, chargeTime, resetCharging);
    }

    public static void handle(PacketSyncScrollFocus packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ClientDistUtil.updateScrollFocus(packet.focusStack, packet.spellDisplayName, packet.chargeTime);

            if (packet.resetCharging) {
                ClientDistUtil.stopScrollFocusCharging();
            }
        });

        context.get().setPacketHandled(true);
    }
}
