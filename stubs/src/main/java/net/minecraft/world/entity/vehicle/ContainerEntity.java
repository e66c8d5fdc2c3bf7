// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity (host type; only what the mod uses).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerEntity {
    NonNullList<ItemStack> m_213659_();
}
