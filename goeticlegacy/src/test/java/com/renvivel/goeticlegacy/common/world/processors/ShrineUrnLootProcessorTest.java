/*
 * Calls the shrine urn processor directly with the level, zero positions and default placement
 * settings, as template placement would for each block. A stash urn comes back retagged as a crypt
 * urn that carries the shrine loot table and a seed depending on its position. Any other block
 * info is returned as the very same object.
 */
package com.renvivel.goeticlegacy.common.world.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import org.junit.jupiter.api.Test;

/**
 * The shrine urn processor, called for each block as a structure template is placed with the
 * goeticlegacy:shrine_urn_loot processor list.
 */
class ShrineUrnLootProcessorTest {
    private final ServerLevel level = TestGame.level();
    private final ShrineUrnLootProcessor processor = new ShrineUrnLootProcessor();

    private StructureBlockInfo process(StructureBlockInfo info) {
        // Passes info as both the raw and the processed block info, so the result reflects this
        // processor alone.
        return processor.m_7382_(level, BlockPos.f_121853_, BlockPos.f_121853_, info, info, new StructurePlaceSettings());
    }

    @Test
    void stashUrnsBecomeSeededCryptUrnsAndOtherBlocksPassThrough() {
        CompoundTag stored = new CompoundTag();
        // The template data carries an Items list, which the processor must drop in favour of the
        // loot table.
        stored.m_128365_("Items", new ListTag());
        StructureBlockInfo urn = new StructureBlockInfo(new BlockPos(10, 64, -3), ModBlocks.STASH_URN.get().m_49966_(), stored);

        CompoundTag data = process(urn).f_74677_();
        assertEquals("goety:crypt_urn", data.m_128461_("id"));
        assertEquals("goeticlegacy:chests/shrine_urn", data.m_128461_("LootTable"));
        assertFalse(data.m_128441_("Items"), "the template's items give way to the loot table");
        assertFalse(stored.m_128441_("LootTable"), "the template's own data is left alone");
        // Processing the same urn twice gives the same seed, so placement is repeatable.
        assertEquals(data.m_128454_("LootTableSeed"), process(urn).f_74677_().m_128454_("LootTableSeed"));
        // Same block state one block further along x, with null NBT: the seed differs, and null
        // data is accepted.
        StructureBlockInfo elsewhere = new StructureBlockInfo(new BlockPos(11, 64, -3), urn.f_74676_(), null);
        assertNotEquals(data.m_128454_("LootTableSeed"), process(elsewhere).f_74677_().m_128454_("LootTableSeed"));

        StructureBlockInfo stone = new StructureBlockInfo(BlockPos.f_121853_, Blocks.f_50069_.m_49966_(), null);
        // Blocks other than the urn come back as the same object, not a copy.
        assertSame(stone, process(stone));
    }
}
