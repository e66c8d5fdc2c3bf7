/*
 * Declares the block tag key goeticlegacy:nihil_blocks as a shared constant. Which blocks belong
 * to the tag is decided by tag data, not by this class.
 */
package com.renvivel.goeticlegacy.common.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class NihilBlockTags {
    public static final TagKey<Block> BLOCKS = TagKey.m_203882_(
            Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_blocks"));

    private NihilBlockTags() {
    }
}
