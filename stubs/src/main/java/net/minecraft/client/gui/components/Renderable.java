// Stand-in for net.minecraft.client.gui.components.Renderable (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

public class Renderable {
}
