/*
 * Holds a static method that receives an item tooltip event and leaves the tooltip unchanged; the
 * class cannot be instantiated.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/**
 * 博（research_scroll）已废弃。
 */
@Deprecated
public final class ResearchScrollTooltipHandler {

    private ResearchScrollTooltipHandler() {
    }

    public static void onItemTooltip(ItemTooltipEvent event) {
    }
}
