/*
 * Tests MagicRetractionManager.start on columns of blocks in a floored server level with one
 * builder player, ticking the level until the completion callback has run. The first test throws
 * an item while a retraction runs, checks that the item lies in the world, and checks that the
 * column ends as air. The second test overlaps a short and a long retraction and checks that the
 * block and entity drop rules stay off until the later one ends. JUnit builds a new instance for
 * each test, so each test gets a fresh level and player from the fields, and that level is stopped
 * afterwards.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The magic retraction: the structure goes block by block, while the rest of the world plays on. */
class MagicRetractionManagerTest {
    private final ServerLevel level = PrefabFixture.floorLevel(8);
    private final ServerPlayer player = PrefabFixture.builder(level, "Retractor");

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(level);
    }

    @Test
    void anItemThrownAwayFromTheStructureStaysWhileItIsRetracted() {
        List<BlockPos> blocks = new ArrayList<>();
        Map<BlockPos, Integer> stateIds = new LinkedHashMap<>();
        // Three blocks stacked at x 6, z 6, at y 64, 65 and 66.
        for (int y = 64; y < 67; y++) {
            BlockPos pos = new BlockPos(6, y, 6);
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            blocks.add(pos);
            // The state id is read back from the level after the block is set, so the map holds
            // the id of what is really there. The LinkedHashMap keeps the bottom-to-top insertion
            // order.
            stateIds.put(pos, Block.m_49956_(level.m_8055_(pos)));
        }
        AtomicBoolean done = new AtomicBoolean();
        // Starts with the level, the positions, their state ids, the player, 0 and a callback that
        // marks the retraction as done.
        MagicRetractionManager.start(level, blocks, stateIds, player, 0, () -> done.set(true));

        // The hand is filled only after the retraction has started, so the throw happens while it
        // runs.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_, 3));
        // drop(true) throws the whole held stack, here all 3 items.
        assertTrue(player.drop(true), "the drop key throws the diamonds");
        // Matches any item entity in a box from -8 to 8 on x and z and from 60 to 70 on y. Exactly
        // one entity holding 3 items means the stack was neither split nor removed.
        List<ItemEntity> thrown = level.m_6443_(ItemEntity.class, new AABB(-8, 60, -8, 8, 70, 8), item -> true);
        assertEquals(1, thrown.size(), "the thrown diamonds lie in the world");
        assertEquals(3, thrown.get(0).m_32055_().m_41613_());

        // Ticks up to 400 times and stops once done is set; each of the three positions must then
        // be air.
        PrefabFixture.tickUntil(level, 400, done::get);
        for (BlockPos pos : blocks) {
            assertTrue(level.m_8055_(pos).m_60795_(), "the structure is retracted");
        }
    }

    @Test
    void theDropRulesComeBackOnlyWhenTheLastOfTwoOverlappingRetractionsEnds() {
        // A small column of 3 stones and a tall one of 12, which takes longer to retract.
        Map<BlockPos, Integer> small = new LinkedHashMap<>();
        Map<BlockPos, Integer> tall = new LinkedHashMap<>();
        // y runs from 64 to 75, so the tall column at x -6 gets 12 blocks. Only y 64, 65 and 66
        // pass the y < 67 check, so the small column at x 6 gets 3.
        for (int y = 64; y < 76; y++) {
            level.m_7731_(new BlockPos(-6, y, 6), Blocks.f_50069_.m_49966_(), 3);
            tall.put(new BlockPos(-6, y, 6), Block.m_49956_(Blocks.f_50069_.m_49966_()));
            if (y < 67) {
                level.m_7731_(new BlockPos(6, y, 6), Blocks.f_50069_.m_49966_(), 3);
                small.put(new BlockPos(6, y, 6), Block.m_49956_(Blocks.f_50069_.m_49966_()));
            }
        }
        AtomicBoolean smallDone = new AtomicBoolean();
        AtomicBoolean tallDone = new AtomicBoolean();
        MagicRetractionManager.start(level, new ArrayList<>(small.keySet()), small, player, 0, () -> smallDone.set(true));
        // The second retraction starts only once the small column's block at y 66 is air, so the
        // first is already under way when the second begins.
        PrefabFixture.tickUntil(level, 100, () -> level.m_8055_(new BlockPos(6, 66, 6)).m_60795_());
        MagicRetractionManager.start(level, new ArrayList<>(tall.keySet()), tall, player, 0, () -> tallDone.set(true));

        // When the small retraction's callback has run, the tall one must still be running, so the
        // drop rules are checked in the overlap.
        PrefabFixture.tickUntil(level, 400, smallDone::get);
        assertFalse(tallDone.get(), "the tall structure is still being retracted");
        // Either rule being on fails the check; both must be off.
        assertFalse(level.m_46469_().m_46207_(GameRules.f_46136_) || level.m_46469_().m_46207_(GameRules.f_46137_),
                "block and entity drops stay off while a retraction still runs");
        PrefabFixture.tickUntil(level, 400, tallDone::get);
        // Both rules must be on once the last retraction has ended.
        assertTrue(level.m_46469_().m_46207_(GameRules.f_46136_) && level.m_46469_().m_46207_(GameRules.f_46137_),
                "block and entity drops are back on after the last retraction");
    }
}
