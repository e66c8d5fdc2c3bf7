/*
 * A single static predicate decides whether a block state may be overwritten by the tower; the
 * placement code uses it to check the tower's cells and to skip such blocks when looking for
 * ground.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Decides which air and natural vegetation the tower may overwrite. */
public final class ArcaneTowerVegetation {
	private ArcaneTowerVegetation() {}

	public static boolean mayReplace(BlockState state) {
		if (state.m_60795_()) return true;
		if (state.m_155947_() || !state.m_60819_().m_76178_()) return false;
		// Flower, tall-grass and pink-petal blocks qualify by type, double plants only when they
		// also carry the tag (&& binds tighter than ||), and two further blocks are accepted by
		// identity.
		return (Object) state.m_60734_() instanceof FlowerBlock ||
				(Object) state.m_60734_() instanceof TallGrassBlock ||
				(Object) state.m_60734_() instanceof PinkPetalsBlock ||
				state.m_204336_(BlockTags.f_13040_) &&
						(Object) state.m_60734_() instanceof DoublePlantBlock ||
				state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50360_);
	}
}
