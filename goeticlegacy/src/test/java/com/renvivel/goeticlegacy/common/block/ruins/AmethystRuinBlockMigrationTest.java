/*
 * Checks how the mod's missing-mapping handling treats the renamed amethyst ruin bricks. Legacy
 * ids are built from the keys of pathMappings() under the goeticlegacy namespace and posted as
 * missing blocks and then as missing items. Every mapping must be remapped to the registry entry
 * at targetPathFor() of its old path. TestGame.start() runs first, so that the registries and
 * event handlers are in place before the event is posted.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;

/** The renamed amethyst ruin bricks: saved block and item ids land on the ruin block now registered. */
class AmethystRuinBlockMigrationTest {
    private static List<ResourceLocation> legacyIds() {
        // Only paths are stored, so every legacy id shares the goeticlegacy namespace.
        return AmethystRuinBlockMigration.pathMappings().keySet().stream()
                .map(path -> new ResourceLocation("goeticlegacy", path)).toList();
    }

    @Test
    void everyLegacyBlockIdRemapsToItsRegisteredTarget() {
        TestGame.start();
        MissingMappingsEvent event = new MissingMappingsEvent(ForgeRegistries.Keys.BLOCKS, legacyIds());
        MinecraftForge.EVENT_BUS.post(event);
        // Fixes the number of legacy block ids at 24, so adding or removing a mapping changes this
        // number.
        assertEquals(24, event.getAllMappings().size());
        for (MissingMappingsEvent.Mapping<?> mapping : event.getAllMappings()) {
            ResourceLocation target = new ResourceLocation("goeticlegacy",
                    AmethystRuinBlockMigration.targetPathFor(mapping.getKey().m_135815_()));
            assertEquals(MissingMappingsEvent.Action.REMAP, mapping.getAction(), mapping.getKey().toString());
            // assertSame compares with the registered block itself, so the mapping must point at
            // that exact block and not merely at one with the same id.
            assertSame(ForgeRegistries.BLOCKS.getValue(target), mapping.getTarget(), mapping.getKey().toString());
        }
    }

    @Test
    void everyLegacyItemIdRemapsToTheItemOfItsTarget() {
        TestGame.start();
        // The same legacy ids are posted as missing items, with no count check this time.
        MissingMappingsEvent event = new MissingMappingsEvent(ForgeRegistries.Keys.ITEMS, legacyIds());
        MinecraftForge.EVENT_BUS.post(event);
        for (MissingMappingsEvent.Mapping<?> mapping : event.getAllMappings()) {
            ResourceLocation target = new ResourceLocation("goeticlegacy",
                    AmethystRuinBlockMigration.targetPathFor(mapping.getKey().m_135815_()));
            assertEquals(MissingMappingsEvent.Action.REMAP, mapping.getAction(), mapping.getKey().toString());
            // Items are looked up at the target block's path, so each target block's item is
            // expected to share that path.
            assertSame(ForgeRegistries.ITEMS.getValue(target), mapping.getTarget(), mapping.getKey().toString());
        }
    }
}
