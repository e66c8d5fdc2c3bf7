package com.renvivel.goeticlegacy.network.nightcube;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.ContentFeature;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server packet: toggle the first feature of a Night Cube content
 * item in a physical slot.
 */
public class PacketToggleContentFeature
{
    /** Physical slot index within the NightCube's content storage. */
    private final int physicalSlot;

    public PacketToggleContentFeature(int physicalSlot)
    {
        this.physicalSlot = physicalSlot;
    }

    // ── Encoding ──────────────────────────────────────────────────────────────

    public PacketToggleContentFeature(FriendlyByteBuf buf)
    {
        this.physicalSlot = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf)
    {
        buf.writeInt(physicalSlot);
    }

    // ── Handler (server-side) ─────────────────────────────────────────────────

    public void handle(Supplier<NetworkEvent.Context> ctx)
    {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Validate bounds
            if (physicalSlot < 0 || physicalSlot >= NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT) return;

            // If the NightCubeMenu is open, use the live handler directly
            NightCubeMenu menu = null;
            // An open menu owns a live handler; editing a freshly loaded copy instead would be
            // overwritten when the menu saves.
            boolean menuOpen = player.f_36096_ instanceof NightCubeMenu;
            NightCubeItemHandler handler;

            if (menuOpen) {
                menu    = (NightCubeMenu) player.f_36096_;
                handler = menu.getHandler();
            } else {
                // Fallback: load from stack + save back
                ItemStack cubeStack = NightCubeContentHandler.findPlayerNightCube(player);
                if (cubeStack.m_41619_()) return;
                // This handler is a copy loaded from the cube stack, so changes must be saved back
                // below or they are lost.
                handler = NightCubeItem.getHandler(cubeStack);
            }

            if (physicalSlot >= handler.getSlots()) return;

            ItemStack contentStack = handler.getStackInSlot(physicalSlot);
            if (contentStack.m_41619_()) return;

            INightCubeContent content = NightCubeContentHandler.getContent(contentStack);
            if (content == null) return;

            List<ContentFeature> features = content.getFeatures();
            // With no features the key is null; passing null on to the helper is how this case is
            // handled.
            String firstFeatureKey = features.isEmpty() ? null : features.get(0).key();

            // Toggle the first feature on the stack
            NightCubeFeatureHelper.toggleDisabled(contentStack, firstFeatureKey);
            // Writes a copy back through setStackInSlot so the handler sees a slot change rather
            // than an in-place mutation.
            handler.setStackInSlot(physicalSlot, contentStack.m_41777_());

            if (menuOpen) {
                // Menu is open — slot is already updated; broadcast changes to the client
                menu.m_38946_();
            } else {
                // Not open — persist change back to the NightCube stack
                ItemStack cubeStack = NightCubeContentHandler.findPlayerNightCube(player);
                if (!cubeStack.m_41619_()) {
                    NightCubeItem.saveHandler(cubeStack, handler);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    // ── Send helpers ──────────────────────────────────────────────────────────

    /**
     * Send this packet from the client to the server.
     */
    public static void send(int physicalSlot)
    {
        // Sends only from the client side, so a server-side call does nothing.
        if (FMLEnvironment.dist.isClient()) {
            ModNetwork.INSTANCE.sendToServer(new PacketToggleContentFeature(physicalSlot));
        }
    }
}
