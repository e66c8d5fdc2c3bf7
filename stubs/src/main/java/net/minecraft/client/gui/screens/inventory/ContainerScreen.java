// Stand-in for net.minecraft.client.gui.screens.inventory.ContainerScreen (host type; the plain screen of the game's generic chest menus).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** A chest's rows over the player's inventory, as tall as its rows make it; drawing does nothing here. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97727_ = 114 + menu.getRowCount() * 18;
        this.imageHeight = f_97727_;
        this.f_97731_ = f_97727_ - 94;
    }

    /** The background, the container screen, then the tooltip of the hovered slot's stack. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
