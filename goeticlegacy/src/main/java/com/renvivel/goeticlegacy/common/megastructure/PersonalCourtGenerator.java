/*
 * A flat-world chunk generator for the personal court. It always adds the slumbering-flower-field
 * marker set to the structure sets, and it sends searches for that marker to
 * SlumberingFlowerFields, while other structures go to the normal search. After normal decoration
 * it writes the megastructure and then the platforms for chunks in the personal-court dimension.
 * One PersonalCourtWorldgen is created per generator and shared through platforms().
 */
package com.renvivel.goeticlegacy.common.megastructure;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFieldStructure;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFields;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtWorldgen;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * 个人场世界的区块生成器：在平坦世界基础上，于个人场维度的每个区块中
 * 由 {@link MegastructureFeature} 落入大型结构，并放置平台。
 */
public class PersonalCourtGenerator extends FlatLevelSource {

    /**
     * Only the flat settings are encoded, under "settings"; the platforms helper is created fresh
     * each time a generator is constructed.
     */
    public static final Codec<PersonalCourtGenerator> CODEC = RecordCodecBuilder.create((build) -> build
            .group(FlatLevelGeneratorSettings.f_70347_.fieldOf("settings").forGetter(FlatLevelSource::m_64191_))
            .apply(build, PersonalCourtGenerator::new));

    private final PersonalCourtWorldgen platforms = new PersonalCourtWorldgen();

    public PersonalCourtWorldgen platforms() {
        return platforms;
    }

    public PersonalCourtGenerator(FlatLevelGeneratorSettings settings) {
        super(settings);
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSetLookup, RandomState randomState, long seed) {
        // 平坦设置给出的结构集，缺省时用全部结构集
        Stream<Holder<StructureSet>> sets =
                m_64191_().m_209810_().map(HolderSet::m_203614_)
                        .orElseGet(() -> structureSetLookup.m_214062_().map(h -> h));
        // 再并入花田标记结构集
        Stream<Holder<StructureSet>> sp =
                Stream.concat(sets, structureSetLookup.m_254902_(SlumberingFlowerFieldStructure.SET_KEY)
                        .stream().map(h -> (Holder<StructureSet>) h));
        // distinct() removes the marker set if the flat settings already listed it, so it is not
        // registered twice.
        return ChunkGeneratorStructureState.m_255343_(randomState, seed, m_62218_(), sp.distinct());
    }

    /**
     * 花田标记结构由 {@link SlumberingFlowerFields#locate} 单独查找，其余结构交给原版；
     * 返回离起点较近的结果。
     */
    @Override
    public Pair<BlockPos, Holder<Structure>> m_223037_(
            ServerLevel level, HolderSet<Structure> holders,
            BlockPos origin, int range, boolean doSkipExistingChunks) {
        // The requested holders are split into the flower-field marker and everything else, and
        // each group is searched only if it is non-empty.
        Optional<Holder<Structure>> ours =
                holders.m_203614_().filter(h -> h.m_203565_(SlumberingFlowerFieldStructure.KEY)).findFirst();
        List<Holder<Structure>> rest =
                holders.m_203614_().filter(h -> !h.m_203565_(SlumberingFlowerFieldStructure.KEY)).toList();
        Pair<BlockPos, Holder<Structure>> vanilla = rest.isEmpty() ? null
                : super.m_223037_(level, HolderSet.m_205800_(rest), origin, range, doSkipExistingChunks);
        Pair<BlockPos, Holder<Structure>> ownField = ours.isEmpty() ? null
                : SlumberingFlowerFields.locate(level, ours.get(), origin, range, doSkipExistingChunks);
        // Whichever result lies closer to the origin is returned. On an equal distance the normal
        // result wins, because the comparison is strict.
        if (ownField != null && (vanilla == null
                || ownField.getFirst().m_123331_(origin) < vanilla.getFirst().m_123331_(origin))) return ownField;
        return vanilla;
    }

    /** 生物群系装饰后，在个人场维度中为本区块落入大型结构并放置平台。 */
    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Normal decoration runs first, so the megastructure and platforms are written over its
        // output.
        super.m_213609_(level, chunk, structureManager);
        // Only regions of the personal-court dimension are handled; any other level keeps plain
        // flat generation.
        if (level instanceof WorldGenRegion region
                && region.m_6018_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            MegastructureFeature.placeInto(region, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            // Platforms are placed after the megastructure, so they are the last blocks written in
            // this chunk.
            platforms.place(region, chunk);
        }
    }
}
