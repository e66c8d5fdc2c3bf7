// Stand-in for net.minecraft.client.gui.ComponentPath (host/library type; only what the mod uses).
package net.minecraft.client.gui;

/** The chain of GUI elements from a container down to the one that takes focus. */
public interface ComponentPath {
}
