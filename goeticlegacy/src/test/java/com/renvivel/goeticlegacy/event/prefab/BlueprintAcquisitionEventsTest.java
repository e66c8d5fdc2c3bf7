/*
 * Checks that an echo placed in a player's inventory is recorded in BlueprintRegistrySavedData as
 * READY, and that it keeps building the template as it was when acquired. The test writes a 2 by 1
 * by 2 template, ticks so the acquisition is seen, and then rewrites the file as 3 by 1 by 3. It
 * then places the echo with the staff and waits for exactly 4 NIHIL blocks on the floor. After
 * each test the level's server is stopped, and after all tests the template file is removed.
 */
package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An echo a player picks up (from loot) pins the template content it was made from. */
class BlueprintAcquisitionEventsTest {
    private static final String LOOT = "common/acquisition_test_loot";
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Looter");

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(LOOT + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    /**
     * Counts NIHIL_BLOCK positions in the 17 by 17 square at y 64. The original 2 by 2 footprint
     * gives 4; the enlarged 3 by 3 template would give 9.
     */
    private int built() {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 64, -8), new BlockPos(8, 64, 8))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void aCarriedEchoIsFrozenToTheTemplateAsItWasWhenAcquired() {
        PrefabFixture.template(LOOT + ".nbt", PrefabFixture.slab(2, 1, 2, PrefabFixture.BLOCK));
        ItemStack echo = PrefabFixture.echo(LOOT);
        // Puts the echo in slot 5. The 20 ticks that follow give the acquisition handler time to
        // record it before the registry is read.
        player.m_150109_().m_6836_(5, echo);
        TestGame.tick(level, 20);

        BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(PrefabBlueprintItem.getStableBlueprintId(echo));
        assertNotNull(record);
        assertEquals(BlueprintLifecycle.READY, record.lifecycle());

        // The pack author later enlarges the template; the acquired echo still builds what it was.
        PrefabFixture.template(LOOT + ".nbt", PrefabFixture.slab(3, 1, 3, PrefabFixture.BLOCK));
        // Empties slot 5, so from here the echo is only on the staff.
        player.m_150109_().m_6836_(5, ItemStack.f_41583_);
        PrefabFixture.staff(player, echo, StaffState.ACTION_PLACE);
        // Two uses and a charge, the same sequence the operations test in
        // ConstructionBlueprintCommandsTest uses to start a deployment.
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        // Waits up to 100 ticks for the first block, then up to 20 more for a total of exactly 4.
        PrefabFixture.tickUntil(level, 100, () -> built() > 0);
        PrefabFixture.tickUntil(level, 20, () -> built() == 4);
    }
}
