// Stand-in for Forge's net.minecraftforge.event.level.PistonEvent (host type; only what the mod uses).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted around a piston moving; the position is the piston's. */
public class PistonEvent extends BlockEvent {
    private final Direction direction;

    public PistonEvent(Level level, BlockPos pos, Direction direction) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    /** Before the piston moves; cancelling stops it. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction) {
            super(level, pos, direction);
        }
    }
}
