/*
 * Toggles whether an entity type is blocked in the sanctuary rules of the Myriad Tesseract open in
 * the player's menu. The server applies the toggle only if the menu is a still-valid tesseract
 * menu and MyriadLayoutService reports a revision equal to the one the client sent. The type must
 * also be a registered entity type. After the toggle, the handler writes the revision plus one
 * onto the stack and broadcasts both the inventory menu and the open menu.
 */
package com.renvivel.goeticlegacy.network.myriadtesseract;

import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLayoutService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadSanctuaryPolicy;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record PacketMyriadTypeRule(ResourceLocation entityType, int revision) {
    public static void encode(PacketMyriadTypeRule packet, FriendlyByteBuf buffer) {
        // The entity type id is written before the revision, and decode reads them in that same
        // order.
        buffer.m_130085_(packet.entityType);
        buffer.m_130130_(packet.revision);
    }

    public static PacketMyriadTypeRule decode(FriendlyByteBuf buffer) {
        return new PacketMyriadTypeRule(buffer.m_130281_(), buffer.m_130242_());
    }

    public static void handle(PacketMyriadTypeRule packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> {
            var player = context.getSender();
            if (player == null || !(player.f_36096_ instanceof MyriadTesseractMenu menu)
                    || !menu.m_6875_(player)
                    || MyriadLayoutService.revision(menu.myriad()) != packet.revision) return;
            // Ids that name no registered entity type are rejected before any rule changes.
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(packet.entityType)) return;
            MyriadSanctuaryPolicy.toggleTypeBlocked(menu.myriad(), packet.entityType);
            // The bumped revision is written under "layoutRevision"; for example, a packet
            // carrying 4 leaves 5 on the stack.
            menu.myriad().m_41784_().m_128405_("layoutRevision", packet.revision + 1);
            player.m_150109_().m_6596_();
            // Both the inventory menu and the open tesseract menu broadcast their changes, so each
            // view of the stack picks up the new rule and revision.
            player.f_36095_.m_38946_();
            player.f_36096_.m_38946_();
        });
        context.setPacketHandled(true);
    }
}
