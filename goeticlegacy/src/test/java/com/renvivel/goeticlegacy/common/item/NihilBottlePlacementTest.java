/*
 * Tests setting the Nihil Bottle down as a block. The single test puts a stone block at GROUND and
 * gives the player three bottles. useOn then sends block uses three times: plainly on the top
 * face, sneaking on the top face, and sneaking on the east face. The order matters, because the
 * count of two left by the placement is the baseline the failed side use must not change.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.block.NihilBottleBlock;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Nihil Bottle as a block: a sneaking use sets it down on solid ground, facing the player; a plain use is left to drinking. */
class NihilBottlePlacementTest {
    /**
     * The stone sits at y 63, so a bottle placed on its top lands at y 64.
     */
    private static final BlockPos GROUND = new BlockPos(0, 63, 0);

    /**
     * Aims the use at the given block and face with a hit result that is not inside the block, and
     * hands it to TestGame.use.
     */
    private static InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
        return TestGame.use(player, new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
    }

    @Test
    void aSneakingUseSetsTheBottleOnSolidGroundOnlyAndAPlainUseDoesNot() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Bottler");
        level.m_7731_(GROUND, Blocks.f_50069_.m_49966_(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_BOTTLE.get(), 3));
        player.m_146922_(0.0F); // looking south

        // Without sneaking the use passes, so the item's other use gets the click, and the space
        // above the stone stays empty.
        assertEquals(InteractionResult.PASS, useOn(player, GROUND, Direction.UP));
        assertTrue(level.m_8055_(GROUND.m_7494_()).m_60795_());

        player.m_20260_(true);
        assertTrue(useOn(player, GROUND, Direction.UP).m_19077_());
        var placed = level.m_8055_(GROUND.m_7494_());
        assertTrue(placed.m_60713_(ModBlocks.NIHIL_BOTTLE.get()));
        // The player looks south (yaw 0), so NORTH means the placed bottle faces back toward the
        // player.
        assertEquals(Direction.NORTH, placed.m_61143_(NihilBottleBlock.FACING));
        assertEquals(2, player.m_21205_().m_41613_());

        // Against the side of the floating stone there is nothing to stand on.
        assertEquals(InteractionResult.FAIL, useOn(player, GROUND, Direction.EAST));
        // The failed side use leaves the east neighbour of the stone empty and takes no bottle.
        assertTrue(level.m_8055_(GROUND.m_122029_()).m_60795_());
        assertEquals(2, player.m_21205_().m_41613_());
    }
}
