// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

public class ClientTooltipPositioner {
}
