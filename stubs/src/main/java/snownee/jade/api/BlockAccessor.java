// Stand-in for Jade's snownee.jade.api.BlockAccessor (other mod's API; only what the mod uses).
package snownee.jade.api;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A block the player looks at. */
public interface BlockAccessor extends Accessor<BlockHitResult> {
    Block getBlock();

    BlockState getBlockState();

    BlockPos getPosition();

    /** Builds a block accessor, starting from another one. */
    interface Builder {
        Builder from(BlockAccessor accessor);

        Builder hit(BlockHitResult hit);

        Builder blockState(BlockState state);

        Builder blockEntity(Supplier<BlockEntity> blockEntity);

        Builder requireVerification();

        BlockAccessor build();
    }
}
