// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (host type; only what the mod uses).
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();
}
