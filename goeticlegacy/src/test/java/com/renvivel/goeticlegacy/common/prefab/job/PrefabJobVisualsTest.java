/*
 * Counts the visual packets a deploy sends through the mod's network channel. sent() sums the send
 * counts of every registered message of one type. The test records those totals before deploying a
 * 3 x 2 x 3 gazebo and compares them afterwards. The last begin must be a DEPLOY whose bounds hold
 * all 18 built blocks, and the last end must carry the same operation id and report COMPLETED.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A deploy's visuals as the server announces them to the players nearby: a begin over the build's box, then an end. */
class PrefabJobVisualsTest {
    private static final String GAZEBO = "common/visuals_test_gazebo";
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Onlooker");

    @BeforeAll
    static void catalog() {
        // The gazebo is 3 * 2 * 3 = 18 blocks, the count the announced box must contain.
        PrefabFixture.template(GAZEBO + ".nbt", PrefabFixture.slab(3, 2, 3, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(GAZEBO + ".nbt", null);
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == type)
                .mapToInt(SimpleChannel.Message::getSentCount).sum();
    }

    @Test
    void aDeployIsAnnouncedOverItsBoxAndEndedWhenBuilt() {
        // These totals are baselines, because send counts keep adding up on the shared channel and
        // earlier tests may already have sent these packets.
        int begins = sent(PacketPrefabVisualBegin.class);
        int ends = sent(PacketPrefabVisualEnd.class);
        ItemStack staff = PrefabFixture.staff(player, PrefabFixture.echo(GAZEBO), StaffState.ACTION_PLACE);
        PrefabFixture.use(level, player);
        PrefabFixture.use(level, player);
        PrefabFixture.charge(level, player);
        PrefabFixture.tickUntil(level, 200, () -> PrefabBlueprintItem.getState(PrefabFixture.loaded(staff))
                == PrefabBlueprintItem.BlueprintState.DEPLOYED);
        // A few ticks after DEPLOYED give the end packet time to go out before the counts are
        // read.
        TestGame.tick(level, 5);

        assertTrue(sent(PacketPrefabVisualBegin.class) > begins, "the build is announced");
        PacketPrefabVisualBegin begin = TestGame.lastSent(ModNetwork.INSTANCE, PacketPrefabVisualBegin.class);
        assertEquals(PacketPrefabVisualBegin.Mode.DEPLOY, begin.mode());
        int inside = 0;
        // This walks the box the begin packet names and counts nihil blocks in it; 18 means no
        // built block lies outside the box.
        for (BlockPos pos : BlockPos.m_121940_(begin.boundsMin(), begin.boundsMax())) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.NIHIL_BLOCK.get())) inside++;
        }
        assertEquals(18, inside, "the announced box holds the whole build");

        // Exactly one end is sent for the whole deploy.
        assertEquals(ends + 1, sent(PacketPrefabVisualEnd.class));
        PacketPrefabVisualEnd end = TestGame.lastSent(ModNetwork.INSTANCE, PacketPrefabVisualEnd.class);
        // The operation id ties the end packet to the begin packet.
        assertEquals(begin.operationId(), end.operationId());
        assertEquals(PacketPrefabVisualEnd.Result.COMPLETED, end.result());
    }
}
