// Stand-in for net.minecraft.client.gui.screens.Overlay (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over the whole window (the loading overlay). */
public abstract class Overlay implements Renderable {
}
