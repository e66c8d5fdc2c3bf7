// Stand-in for net.minecraft.client.gui.ComponentPath (host/library type; only what the mod uses).
package net.minecraft.client.gui;

public class ComponentPath {
}
