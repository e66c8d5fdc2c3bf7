/*
 * Checks that a deploy cut short by a server stop resumes after a restart. The test charges an 8 x
 * 1 x 8 courtyard and ticks twice, so that exactly one operation exists and no block is placed
 * yet. It then stops the level, restarts it, and finds the player again. Finally it waits for all
 * 64 blocks and DEPLOYED, and checks that the single operation ends COMPLETED.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The prefab job runtime keeps its jobs in the world's journal files across a server restart. */
class PrefabJobRuntimeTest {
    private static final String COURTYARD = "common/runtime_test_courtyard";
    private final ServerLevel level = PrefabFixture.floorLevel(12);
    private final ServerPlayer player = PrefabFixture.builder(level, "Restarter");

    @BeforeAll
    static void catalog() {
        // The slab is 8 * 8 * 1 = 64 blocks, the count awaited after the restart.
        PrefabFixture.template(COURTYARD + ".nbt", PrefabFixture.slab(8, 1, 8, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(COURTYARD + ".nbt", null);
    }

    /**
     * The method is static and takes the level as an argument, since the restart hands back a new
     * level.
     */
    private static int built(ServerLevel level) {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-12, 64, -12), new BlockPos(12, 64, 12))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) count++;
        }
        return count;
    }

    @Test
    void aDeployCutShortByARestartIsResumedFromItsJournal() {
        PrefabFixture.staff(player, PrefabFixture.echo(COURTYARD), StaffState.ACTION_PLACE);
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        // Two ticks register the operation; the asserts below confirm it exists and has built
        // nothing so far.
        TestGame.tick(level, 2);
        PrefabJobRuntime before = PrefabJobRuntime.active();
        assertEquals(1, before.operations().all().size());
        assertEquals(0, built(level));

        PrefabFixture.stop(level);
        // Stopping clears the active runtime, and the restart must bring up a different one.
        assertNull(PrefabJobRuntime.active());
        ServerLevel reopened = TestGame.restart(level);
        assertNotSame(before, PrefabJobRuntime.active());
        ServerPlayer back = TestGame.player(reopened, "Restarter");

        // The staff is read from the player found in the reopened level, not from the player of
        // the stopped one.
        PrefabFixture.tickUntil(reopened, 200, () -> built(reopened) == 64 && PrefabBlueprintItem.getState(
                PrefabFixture.loaded(back.m_21205_())) == PrefabBlueprintItem.BlueprintState.DEPLOYED);
        // The one resumed operation must be recorded as COMPLETED.
        assertEquals(DeploymentOperationPhase.COMPLETED, PrefabJobRuntime.active().operations().all().get(0).phase());
    }
}
