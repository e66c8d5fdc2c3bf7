// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Quarter turns about the vertical axis, in clockwise order. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Rotation m_55952_(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    public Direction m_55954_(Direction direction) {
        if (direction.m_122434_() == Direction.Axis.Y) return direction;
        Direction result = direction;
        for (int i = 0; i < ordinal(); i++) result = result.m_122427_();
        return result;
    }
}
