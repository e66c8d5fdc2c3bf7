// Stand-in for net.minecraft.client.gui.components.ImageButton (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

public class ImageButton {
}
