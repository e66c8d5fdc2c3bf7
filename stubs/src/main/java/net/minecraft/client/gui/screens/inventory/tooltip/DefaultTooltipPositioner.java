// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Puts the tooltip right of and above the cursor, moved back inside the screen where needed. */
public class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner f_262752_ = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic m_262814_(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth,
                               int tooltipHeight) {
        Vector2i position = new Vector2i(mouseX + 12, mouseY - 12);
        if (position.x + tooltipWidth > screenWidth) {
            position.x = Math.max(mouseX - 24 - tooltipWidth, 4);
        }
        int bottom = tooltipHeight + 3;
        if (position.y + bottom > screenHeight) {
            position.y = screenHeight - bottom;
        }
        return position;
    }
}
