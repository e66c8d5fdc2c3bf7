package com.renvivel.goeticlegacy.common.world.processors;

import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.registries.ModStructureProcessors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Injects LootTable + LootTableSeed into every STASH_URN block during
 * structure placement.
 *
 * The block entity data is given Goety's crypt urn id, any stored Items are
 * removed, and a position-derived seed is written so the loot is rolled
 * from the shrine urn loot table.
 */
public class ShrineUrnLootProcessor extends StructureProcessor {

    /**
     * The processor has no settings, so it serializes as a unit value.
     */
    public static final Codec<ShrineUrnLootProcessor> CODEC = Codec.unit(ShrineUrnLootProcessor::new);

    private static final String LOOT_TABLE = "goeticlegacy:chests/shrine_urn";
    private static final String BE_ID      = "goety:crypt_urn";

    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(
            LevelReader level,
            BlockPos structurePos,
            BlockPos structurePivot,
            StructureTemplate.StructureBlockInfo rawBlockInfo,
            StructureTemplate.StructureBlockInfo processedBlockInfo,
            StructurePlaceSettings settings) {

        // Every block other than STASH_URN passes through unchanged.
        if (!processedBlockInfo.f_74676_().m_60713_(ModBlocks.STASH_URN.get())) {
            return processedBlockInfo;
        }

        BlockPos worldPos = processedBlockInfo.f_74675_();
        CompoundTag nbt = processedBlockInfo.f_74677_();
        if (nbt == null) {
            nbt = new CompoundTag();
        } else {
            // The tag is copied before editing so the template's shared data is left as it was.
            nbt = nbt.m_6426_();
        }

        // Sets the block entity id so the urn loads as Goety's crypt urn entity.
        nbt.m_128359_("id", BE_ID);
        nbt.m_128473_("Items"); // drop any stored items so the loot table is used
        nbt.m_128359_("LootTable", LOOT_TABLE);
        // The seed comes from world position, so each urn rolls the same loot on each placement.
        // Operator precedence applies the XOR to the whole sum.
        long seed = worldPos.m_123341_() * 341873128712L
                + worldPos.m_123342_() * 132897987541L
                + worldPos.m_123343_()
                ^ 0x5DEECE66DL;
        nbt.m_128356_("LootTableSeed", seed);

        // Rebuilt with the new tag; position and state are kept from processedBlockInfo.
        return new StructureTemplate.StructureBlockInfo(worldPos, processedBlockInfo.f_74676_(), nbt);
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ModStructureProcessors.SHRINE_URN_LOOT.get();
    }
}
