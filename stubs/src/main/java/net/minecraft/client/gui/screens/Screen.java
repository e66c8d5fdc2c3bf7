// Stand-in for net.minecraft.client.gui.screens.Screen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens;

public class Screen {
}
