// Stand-in for net.minecraft.client.gui.screens.ConfirmScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
