/*
 * Checks that the court's generator places blocks only when decorating a chunk of the court level.
 * It finds the SHEET instance nearest the origin among those returned for a 6000 area. It then
 * decorates the chunk holding that instance's centre, first through a court region and then
 * through an overworld region, and scans that chunk for any solid block.
 */
package com.renvivel.goeticlegacy.common.megastructure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import org.junit.jupiter.api.Test;

/** The court's chunk generator fills a chunk from the megastructure field during decoration. */
class PersonalCourtGeneratorTest {
    private final ServerLevel overworld = TestGame.level();
    private final PersonalCourtGenerator generator = (PersonalCourtGenerator) overworld.m_7654_()
            .m_129880_(PersonalCourtSavedData.LEVEL_KEY).m_7726_().m_8481_();

    /**
     * Scans 16 by 16 columns between the level's two height bounds; chunkX << 4 is the chunk's
     * first block, so chunk 3 starts at block 48.
     */
    private static boolean anySolid(ServerLevel level, int chunkX, int chunkZ) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    if (!level.m_8055_(new BlockPos((chunkX << 4) + x, y, (chunkZ << 4) + z)).m_60795_()) return true;
                }
            }
        }
        return false;
    }

    @Test
    void decorationBuildsTheMegastructureOnlyInTheCourt() {
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        MegastructureField.Instance island = MegastructureField.forArea(court.m_7328_(), 0, 0, 6000).stream()
                .filter(i -> i.type() == MegastructureField.Type.SHEET)
                .min(Comparator.comparingDouble(i -> Math.hypot(i.x(), i.z()))).orElseThrow();
        // Flooring before the shift keeps negative centres in the right chunk: -0.5 floors to -1
        // and -1 >> 4 is chunk -1, where a plain cast would give 0.
        int chunkX = (int) Math.floor(island.x()) >> 4;
        int chunkZ = (int) Math.floor(island.z()) >> 4;

        generator.m_213609_(new WorldGenRegion(court), court.m_6325_(chunkX, chunkZ), null);
        assertTrue(anySolid(court, chunkX, chunkZ));

        // The same generator and chunk, given an overworld region, must leave that chunk
        // untouched.
        generator.m_213609_(new WorldGenRegion(overworld), overworld.m_6325_(chunkX, chunkZ), null);
        assertFalse(anySolid(overworld, chunkX, chunkZ));
    }
}
