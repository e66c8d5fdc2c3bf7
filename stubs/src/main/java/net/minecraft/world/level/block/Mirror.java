// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** LEFT_RIGHT swaps north and south, FRONT_BACK swaps east and west. */
    public Direction m_54848_(Direction direction) {
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
        return flipped != null && direction.m_122434_() == flipped ? direction.m_122424_() : direction;
    }

    public Rotation m_54846_(Direction direction) {
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
        return flipped != null && direction.m_122434_() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
