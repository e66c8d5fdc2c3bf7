// Stand-in for net.minecraft.client.gui.navigation.FocusNavigationEvent (host/library type; only what the mod uses).
package net.minecraft.client.gui.navigation;

/** A request to move keyboard focus (by tab, arrow key or initial focus). */
public interface FocusNavigationEvent {
}
