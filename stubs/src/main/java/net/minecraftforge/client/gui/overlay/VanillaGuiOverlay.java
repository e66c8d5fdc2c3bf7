// Stand-in for net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (host/library type; only what the mod uses).
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
