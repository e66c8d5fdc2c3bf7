/*
 * Places the first registered sculpture from its item onto a floor block, then checks the placed
 * block, its SculptureBlockEntity, and that exactly one of the two held items was used.
 */
package com.renvivel.goeticlegacy.common.block.sculpture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.SculptureBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A sculpture placed from its item. (The shipped geometry gives every sculpture a single cell, so
 * the multi-cell parts cannot be exercised with the data this repository holds.)
 */
class SculptureBlockTest {
    @Test
    void placingTheItemSetsTheSculptureWithItsBlockEntity() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Sculptor");
        SculptureBlocks.Entry entry = SculptureBlocks.ALL.get(0);
        BlockPos ground = new BlockPos(0, 63, 0);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        ItemStack stack = new ItemStack(entry.item().get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        // The hit is on the floor block's top face, so the sculpture goes into the block above it
        // at (0, 64, 0).
        TestGame.use(player, new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, ground, false));

        assertTrue(level.m_8055_(ground.m_7494_()).m_60713_(entry.block().get()));
        assertInstanceOf(SculptureBlockEntity.class, level.m_7702_(ground.m_7494_()));
        assertEquals(1, stack.m_41613_());
    }
}
