// Stand-in for net.minecraft.client.gui.screens.MenuScreens (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
