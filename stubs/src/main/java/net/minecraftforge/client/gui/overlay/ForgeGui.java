// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui (host type; the HUD passed to overlays; draws nothing here).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui {
    /** Height taken on the left and right above the hotbar by the layers drawn so far. */
    public int leftHeight;
    public int rightHeight;

    public void renderArmor(GuiGraphics guiGraphics, int width, int height) {
    }
}
