// Stand-in for net.minecraft.client.gui.navigation.FocusNavigationEvent (host/library type; only what the mod uses).
package net.minecraft.client.gui.navigation;

public class FocusNavigationEvent {
}
