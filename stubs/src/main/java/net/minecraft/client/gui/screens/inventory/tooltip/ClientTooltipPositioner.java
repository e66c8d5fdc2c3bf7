// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/** Chooses where a tooltip of the given size goes on the screen. */
public interface ClientTooltipPositioner {
    Vector2ic m_262814_(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth,
                        int tooltipHeight);
}
