// Stand-in for net.minecraft.client.gui.GuiGraphics (host/library type; only what the mod uses).
package net.minecraft.client.gui;

public class GuiGraphics {
}
