// Stand-in for net.minecraft.client.gui.font.FontSet (host/library type; only what the mod uses).
package net.minecraft.client.gui.font;

public class FontSet {
}
