/*
 * Acts as a flat chunk generator for the personal court level that also knows the Slumbering
 * Flower Fields structure set. When structure state is built, that set is appended to the sets the
 * flat settings name, or to every set in the lookup if they name none. Structure searches split
 * the requested holders: the flower field goes to SlumberingFlowerFields.locate and the rest to
 * the flat generator's own search, and the two results are merged. After the usual flat pass,
 * chunks generated in the personal court dimension also get MegastructureFeature.placeInto for
 * their chunk coordinates.
 */
package com.renvivel.goeticlegacy.common.megastructure;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFieldStructure;
import com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen.SlumberingFlowerFields;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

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
 * A {@link FlatLevelSource} that adds the Slumbering Flower Fields structure set to the
 * structure sets it would otherwise use, locates the field with its own search, and
 * places the megastructure into the chunks of the personal court level.
 */
public class PersonalCourtGenerator extends FlatLevelSource {
    /**
     * Serializes only the flat settings under the key "settings"; decoding rebuilds the generator
     * through the one-argument constructor, as the class holds no other state of its own.
     */
    public static final Codec<PersonalCourtGenerator> CODEC = RecordCodecBuilder.create(instance -> instance
        .group(FlatLevelGeneratorSettings.f_70347_.fieldOf("settings").forGetter(FlatLevelSource::m_64191_))
        .apply(instance, PersonalCourtGenerator::new));

    public PersonalCourtGenerator(FlatLevelGeneratorSettings settings) {
        super(settings);
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> sets, RandomState noiseConfig, long worldSeed) {
        // Uses the settings' own structure-set holders when that optional is present, else every
        // set in the lookup.
        Stream<Holder<StructureSet>> settingsSets = m_64191_()
            .m_209810_()
            .map(HolderSet::m_203614_)
            .orElseGet(() -> sets.m_214062_()
                .map(set -> set));
        // Yields the flower field set only if the lookup holds SET_KEY; otherwise this stream is
        // empty and nothing is added.
        Stream<Holder<StructureSet>> ours = sets.m_254902_(SlumberingFlowerFieldStructure.SET_KEY)
            .stream()
            .map(set -> set);
        // distinct drops the flower field holder when the first stream already contains an equal
        // one, as happens when the settings name no sets and the whole lookup is streamed.
        return ChunkGeneratorStructureState.m_255343_(noiseConfig, worldSeed, m_62218_(),
            Stream.concat(settingsSets, ours)
                .distinct());
    }

    @Override
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos origin,
                                                    int searchRadius, boolean skipKnownStructures) {
        // The flower field is located by its own search, the other structures by the flat
        // generator's; the nearer of the two results wins.
        Optional<Holder<Structure>> ours = structures.m_203614_()
            .filter(holder -> holder.m_203565_(SlumberingFlowerFieldStructure.KEY))
            .findFirst();
        List<Holder<Structure>> others = structures.m_203614_()
            .filter(holder -> !holder.m_203565_(SlumberingFlowerFieldStructure.KEY))
            .toList();

        // The flat search is skipped rather than called with an empty set when the request holds
        // only the flower field; the same guard skips locate when the field was not requested.
        Pair<BlockPos, Holder<Structure>> nearestOther = others.isEmpty()
            ? null
            : super.m_223037_(level, HolderSet.m_205800_(others), origin, searchRadius, skipKnownStructures);
        Pair<BlockPos, Holder<Structure>> field =
            ours.isEmpty() ? null : SlumberingFlowerFields.locate(level, ours.get(), origin, searchRadius, skipKnownStructures);
        // Either search may yield null for nothing found; a single non-null result is returned as
        // is, and null only when both are null.
        if (field == null) {
            return nearestOther;
        }
        if (nearestOther == null) {
            return field;
        }
        // Strict less-than means that when both positions are equally far from origin, the flat
        // generator's result is returned.
        return field.getFirst().m_123331_(origin) < nearestOther.getFirst().m_123331_(origin) ? field : nearestOther;
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Flat layers and the parent's features go in first, so the megastructure is placed into
        // an already filled chunk.
        super.m_213609_(level, chunk, structureManager);
        // Only generation regions of the level keyed PersonalCourtSavedData.LEVEL_KEY get the
        // megastructure; any other dimension using this generator stays a plain flat world.
        if (level instanceof WorldGenRegion region
            && region.m_6018_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            MegastructureFeature.placeInto(region, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        }
    }
}
