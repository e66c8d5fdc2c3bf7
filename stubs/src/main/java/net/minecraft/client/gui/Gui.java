// Stand-in for net.minecraft.client.gui.Gui (host/library type; only what the mod uses).
package net.minecraft.client.gui;

public class Gui {
}
