/*
 * A ChorusFlowerBlock tied to the plant registered as "nihil_<id>_chorus_plant", with its own
 * placement rule in m_7898_ and m_6724_ fixed to false. The same plant is handed to the superclass
 * and kept in stem so that the placement check can compare neighbours against it. That RuinBlocks
 * entry must already resolve when the constructor runs.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import com.renvivel.goeticlegacy.registries.RuinBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RuinChorusFlowerBlock extends ChorusFlowerBlock {
    private final ChorusPlantBlock stem;

    /**
     * Only the constructor reads this flag, where it picks the default age; nothing else consults
     * it.
     */
    private final boolean dead;

    public RuinChorusFlowerBlock(String id, boolean dead) {
        super(
            (ChorusPlantBlock) RuinBlocks.get("nihil_" + id + "_chorus_plant").get(),
            BlockBehaviour.Properties.m_60926_(Blocks.f_50491_)
        );
        // Looked up again because Java cannot store the superclass argument in a field before
        // super returns.
        this.stem = (ChorusPlantBlock) RuinBlocks.get("nihil_" + id + "_chorus_plant").get();
        this.dead = dead;

        // Dead flowers start at the final age so they never grow.
        if (dead) m_49959_(m_49966_().m_61124_(f_51647_, 5));
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        final BlockState below = level.m_8055_(pos.m_7495_());

        // If the stem, Blocks.f_50259_ or any GROUND-tagged block is below, placement is allowed
        // without looking at the sides.
        if (below.m_60713_(stem) || below.m_60713_(Blocks.f_50259_)
            || below.m_204336_(RuinChorusPlantBlock.GROUND)) return true;

        if (!below.m_60795_()) return false;

        // Floating flowers need exactly one horizontal stem and air on the other sides.
        boolean attached = false;
        for (Direction dir: Direction.Plane.HORIZONTAL) {
            final BlockState neighbour = level.m_8055_(pos.m_121945_(dir));

            if (neighbour.m_60713_(stem)) {
                if (attached) return false;

                attached = true;
            } else {
                if (!neighbour.m_60795_()) return false;
            }
        }

        // Example: one stem to the east and the other three sides passing m_60795_ gives true,
        // while two stems, or no stem at all, gives false.
        return attached;
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }
}
