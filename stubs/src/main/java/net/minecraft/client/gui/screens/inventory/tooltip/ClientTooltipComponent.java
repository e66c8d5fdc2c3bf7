// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipComponent {
}
