/*
 * Asks the server to toggle the disabled state of the first feature of a content item in a
 * NightCube slot. The client sends the slot along with the menu id and revision it last saw. The
 * server checks these against the open NightCubeMenu and hands a mismatch to rejectAction. It then
 * requires the slot to be on the current page and unlocked before editing the stack and writing a
 * copy back.
 */
package com.renvivel.goeticlegacy.network.nightcube;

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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public class PacketToggleContentFeature {
    private final int physicalSlot;
    private final int menuId;
    private final int revision;

    public PacketToggleContentFeature(int physicalSlot, int menuId, int revision) {
        this.physicalSlot = physicalSlot;
        this.menuId = menuId;
        this.revision = revision;
    }

    /**
     * Reads the fields in the order toBytes writes them: the slot as a fixed int, then menu id and
     * revision as var ints.
     */
    public PacketToggleContentFeature(FriendlyByteBuf buffer) {
        this.physicalSlot = buffer.readInt();
        this.menuId = buffer.m_130242_();
        this.revision = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeInt(physicalSlot);
        buffer.m_130130_(menuId);
        buffer.m_130130_(revision);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            AbstractContainerMenu currentMenu = player.f_36096_;
            if (!(currentMenu instanceof NightCubeMenu)) return;

            NightCubeMenu menu = (NightCubeMenu) currentMenu;
            // A mismatched id or revision goes to rejectAction rather than being dropped silently.
            if (!menu.acceptsAction(menuId, revision)) {
                menu.rejectAction();
                return;
            }
            NightCubeItemHandler handler = menu.getHandler();

            // Slots come three per page, so the slot must lie on the page being shown. For
            // example, slot 7 gives 7 / 3 = 2 and is accepted only while page 2 is current.
            // Out-of-range and locked slots are ignored.
            if (physicalSlot < 0 || physicalSlot >= handler.getFunctionalSlotCount()
                    || physicalSlot / 3 != menu.getCurrentPage()
                    || !menu.isSlotUnlocked(physicalSlot)) {
                return;
            }

            ItemStack contentStack = handler.getStackInSlot(physicalSlot);
            if (contentStack.m_41619_()) return;

            INightCubeContent content = NightCubeContentHandler.getContent(contentStack);
            if (content == null) return;

            List<ContentFeature> features = content.getFeatures();

            // When the content has no features the key is null, and toggleDisabled is still called
            // with it.
            String firstFeatureKey = features.isEmpty() ? null : features.get(0).key();
            NightCubeFeatureHelper.toggleDisabled(contentStack, firstFeatureKey);

            // A copy is written back so that setStackInSlot receives a new stack instance. The
            // broadcast that follows pushes the change to the client.
            handler.setStackInSlot(physicalSlot, contentStack.m_41777_());
            menu.m_38946_();
        });
        ctx.get().setPacketHandled(true);
    }

    public static void send(int physicalSlot, int menuId, int revision) {
        // The packet is sent only on the client distribution, and elsewhere the call does nothing.
        if (FMLEnvironment.dist.isClient()) {
            ModNetwork.INSTANCE.sendToServer(new PacketToggleContentFeature(physicalSlot, menuId, revision));
        }
    }
}
