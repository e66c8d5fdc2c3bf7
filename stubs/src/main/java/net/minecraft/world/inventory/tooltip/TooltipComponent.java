// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent (host/library type; only what the mod uses).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
