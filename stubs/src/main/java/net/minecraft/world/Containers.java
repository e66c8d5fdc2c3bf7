// Stand-in for Minecraft's net.minecraft.world.Containers (host type; only what the mod uses).
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Drops the stack as item entities at the position, at most one full stack's worth each. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.m_41619_()) {
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.m_41620_(stack.m_41741_()));
            level.m_7967_(entity);
        }
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        m_18992_(level, x, y, z, stack);
    }
}
