// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (host type; only what the mod uses).
package net.minecraft.world.item;

public interface TooltipFlag {
    /** The tooltip as the game shows it by default (advanced tooltips off). */
    TooltipFlag NORMAL = () -> false;

    boolean m_7050_();
}
