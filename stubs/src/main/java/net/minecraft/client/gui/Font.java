// Stand-in for net.minecraft.client.gui.Font (host/library type; only what the mod uses).
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {
    }
}
