/*
 * Checks that an Explorer Scroll loaded in a worn cube marks a loot chest as explored once its
 * wearer opens it. The chest is placed at a position derived from the player's block position and
 * filled from the simple dungeon loot table. It is then used through TestGame.use, and after one
 * tick its Forge persistent data must carry the GoeticLegacyChestExplored flag.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Enigmatic Addons' Explorer Scroll in the worn cube: a loot chest its wearer opens is explored once more. */
@Tag("enigmatic")
class ExplorerScrollContentTest {
    @Test
    void aLootChestTheWearerOpensIsExplored() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Explorer");
        ResourceLocation id = new ResourceLocation("enigmaticaddons", "explorer_scroll");
        NightCubeEntryService.unlock(player, id);
        NightCubeServer.wearCubeWith(player, 0, id.toString());
        // The loot table id must name a table that exists, or the chest is not a loot chest.
        ChestBlockEntity chest = TestGame.lootChest(level, player.m_20183_().m_122029_(), "minecraft:chests/simple_dungeon");

        TestGame.use(player, chest.m_58899_());
        // One tick runs between the use and the read, so marking may happen during the tick rather
        // than inside the use call.
        TestGame.tick(level, 1);
        assertTrue(chest.getPersistentData().m_128471_("GoeticLegacyChestExplored"));
    }
}
