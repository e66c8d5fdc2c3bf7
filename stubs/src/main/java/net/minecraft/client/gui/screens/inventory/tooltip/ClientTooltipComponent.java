// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** One part of a tooltip as drawn on the client: its size, and its image part. */
public interface ClientTooltipComponent {
    int m_142103_();

    int m_142069_(Font font);

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
    }
}
