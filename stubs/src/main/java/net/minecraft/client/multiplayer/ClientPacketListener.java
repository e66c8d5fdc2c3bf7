// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * The client's connection to the server: the recipes it received, and the menu contents the
 * server sends, put into the player's menu of that id (0 is the player's own inventory menu).
 */
public class ClientPacketListener {
    private final RecipeManager recipeManager;

    public ClientPacketListener(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public RecipeManager m_105141_() {
        return recipeManager;
    }

    private static AbstractContainerMenu menu(LocalPlayer player, int containerId) {
        if (containerId == 0) return player.f_36095_;
        return containerId == player.f_36096_.f_38840_ ? player.f_36096_ : null;
    }

    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        AbstractContainerMenu menu = player == null ? null : menu(player, packet.getContainerId());
        if (menu != null) menu.m_182410_(packet.getStateId(), packet.getItems(), packet.getCarriedItem());
    }

    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        if (packet.getContainerId() == ClientboundContainerSetSlotPacket.CARRIED_ITEM) {
            player.f_36096_.m_142503_(packet.getItem());
            return;
        }
        AbstractContainerMenu menu = menu(player, packet.getContainerId());
        if (menu != null) menu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
    }

    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_.f_38840_ == packet.getContainerId()) {
            player.f_36096_.setData(packet.getId(), packet.getValue());
        }
    }
}
