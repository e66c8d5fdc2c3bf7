package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * 物品悬停时显示使者血量的 tooltip 组件。
 * recovering 表示使者是否处于复苏中。
 */
public record PhylacteryHealthTooltipComponent(float health, float maxHealth, boolean recovering) implements TooltipComponent {
}
