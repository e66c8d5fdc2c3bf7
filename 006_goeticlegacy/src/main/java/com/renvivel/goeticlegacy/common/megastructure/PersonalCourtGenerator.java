/*
 * Flat-world chunk generator that runs the normal flat decoration step and then writes
 * megastructure blocks into each chunk of the personal-court dimension through
 * MegastructureFeature.placeInto.
 */
package com.renvivel.goeticlegacy.common.megastructure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class PersonalCourtGenerator extends FlatLevelSource {
    /**
     * Serializes only the flat-level settings under the key "settings", so this generator needs no
     * extra config fields.
     */
    public static final Codec<PersonalCourtGenerator> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(FlatLevelGeneratorSettings.f_70347_.fieldOf("settings").forGetter(FlatLevelSource::m_64191_))
            .apply(instance, PersonalCourtGenerator::new));

    public PersonalCourtGenerator(FlatLevelGeneratorSettings settings) {
        super(settings);
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // The flat decoration runs first, so any megastructure blocks placed afterwards overwrite
        // what it placed in the same positions.
        super.m_213609_(level, chunk, structureManager);
        if (level instanceof WorldGenRegion region
                && region.m_6018_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            // Passes chunk coordinates, not block coordinates; placeInto shifts them left by 4 to
            // get the chunk's block origin.
            MegastructureFeature.placeInto(region, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        }
    }
}
