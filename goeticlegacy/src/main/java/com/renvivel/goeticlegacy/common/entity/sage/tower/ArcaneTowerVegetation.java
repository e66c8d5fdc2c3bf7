/*
 * Decides whether a tower may overwrite a block state: m_60795_ states always may; otherwise only
 * minecraft-namespace blocks that pass the block-entity and fluid checks and are tagged flowers,
 * tagged double plants or one of five listed blocks.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ArcaneTowerVegetation {
	private ArcaneTowerVegetation() {
	}

	public static boolean mayReplace(BlockState state) {
		if (state.m_60795_()) {
			return true;
		}
		// Any block registered outside the minecraft namespace is refused.
		if (state.m_155947_() || !state.m_60819_().m_76178_()
				|| !BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_().equals("minecraft")) {
			return false;
		}
		// Flower and double-plant matches need both the tag and the block class, so a tagged block
		// of another class is refused.
		return state.m_204336_(BlockTags.f_13037_) && state.m_60734_() instanceof FlowerBlock
				|| state.m_204336_(BlockTags.f_13040_) && state.m_60734_() instanceof DoublePlantBlock
				|| state.m_60713_(Blocks.f_271445_) || state.m_60713_(Blocks.f_50034_)
				|| state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50035_)
				|| state.m_60713_(Blocks.f_50360_);
	}
}
