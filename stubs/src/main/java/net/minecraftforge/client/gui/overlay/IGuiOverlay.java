// Stand-in for Forge's net.minecraftforge.client.gui.overlay.IGuiOverlay (host type; one HUD layer's draw call).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
