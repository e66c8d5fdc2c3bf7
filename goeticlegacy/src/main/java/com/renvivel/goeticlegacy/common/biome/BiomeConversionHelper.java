/*
 * Sets the biome to the target biome in a cube around a center point, limited to chunks already
 * loaded. The chunk range comes from the box's block bounds. Each chunk has its biome storage
 * rewritten, is marked as changed, and all changed chunks are then sent to clients together.
 */
package com.renvivel.goeticlegacy.common.biome;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.apache.commons.lang3.mutable.MutableInt;

public class BiomeConversionHelper {

    public static void convertBiomeArea(ServerLevel level, BlockPos center, ResourceKey<Biome> targetBiomeKey, int width) {
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        Optional<Holder.Reference<Biome>> biomeHolder = biomeRegistry.m_203636_(targetBiomeKey);

        // An unknown biome key makes the whole call do nothing.
        if (biomeHolder.isEmpty()) {
            return;
        }

        // Integer halving makes odd and even widths alike: widths 4 and 5 both give half 2, a box
        // 5 blocks wide on each axis.
        int half = width / 2;
        int minX = center.m_123341_() - half;
        int maxX = center.m_123341_() + half;
        int minY = center.m_123342_() - half;
        int maxY = center.m_123342_() + half;
        int minZ = center.m_123343_() - half;
        int maxZ = center.m_123343_() + half;

        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        List<ChunkAccess> chunks = new ArrayList<>();
        for (int cz = SectionPos.m_123171_(box.m_162398_()); cz <= SectionPos.m_123171_(box.m_162401_()); ++cz) {
            for (int cx = SectionPos.m_123171_(box.m_162395_()); cx <= SectionPos.m_123171_(box.m_162399_()); ++cx) {
                // The false flag means chunks that are not loaded come back null and are skipped
                // rather than generated.
                ChunkAccess chunk = level.m_6522_(cx, cz, ChunkStatus.f_62326_, false);
                if (chunk != null) {
                    chunks.add(chunk);
                }
            }
        }

        if (chunks.isEmpty()) {
            return;
        }

        MutableInt counter = new MutableInt(0);

        for (ChunkAccess chunk : chunks) {
            // Replace the biome of every quart inside the box, keep the rest.
            chunk.m_183442_((quartX, quartY, quartZ, sampler) -> {
                // Quart coordinates times 4 give the quart's minimum block corner, so a quart
                // counts as inside only if that corner lies in the box.
                int blockX = quartX * 4;
                int blockY = quartY * 4;
                int blockZ = quartZ * 4;

                if (box.m_260866_(blockX, blockY, blockZ)) {
                    counter.increment();
                    return biomeHolder.get();
                }
                // Quarts outside the box keep their current biome, so a chunk that only partly
                // overlaps the box changes only there.
                return chunk.m_203495_(quartX, quartY, quartZ);
            }, level.m_7726_().m_214994_().m_224579_());
            // Marks the chunk unsaved so the changed biomes get written to disk.
            chunk.m_8092_(true);
        }

        // Resends biome data for the modified chunks so clients see the change without reloading
        // them.
        level.m_7726_().f_8325_.m_274524_(chunks);
    }

}
