/*
 * Checks ruin set blocks from RuinBlocks, looked up by name, as a player places and digs them:
 * slab stacking, double-slab drops, drops that depend on the tool, and stair facing and half. Each
 * test sets one floor block at (0, 63, 0) and clicks it with TestGame.use, so the first placed
 * block lands at (0, 64, 0). The drop tests load the mod's data first and then count item entities
 * in a box around the dug block.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.RuinBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Blocks of the ruin building set, placed by a player's right-clicks and dug. */
class RuinBuildingSetTest {
    @Test
    void aSecondSlabClickedOntoABottomSlabMakesItDouble() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Mason");
        Block slab = RuinBlocks.get("amethyst_infused_crypt_tuff_bricks_slab").get();
        BlockPos ground = new BlockPos(0, 63, 0);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        // Two slabs are held; both are used by the end, as the final count of 0 checks.
        ItemStack stack = new ItemStack(slab, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        // Clicking the ground places the first slab above it as a bottom slab.
        TestGame.use(player, ground);
        assertEquals(SlabType.BOTTOM, level.m_8055_(ground.m_7494_()).m_61143_(SlabBlock.TYPE));
        // The slab's top face is clicked: the second slab fills its upper half.
        TestGame.use(player, ground.m_7494_());

        assertEquals(SlabType.DOUBLE, level.m_8055_(ground.m_7494_()).m_61143_(SlabBlock.TYPE));
        assertTrue(level.m_8055_(ground.m_6630_(2)).m_60795_(), "nothing set above the slab");
        assertEquals(0, stack.m_41613_());
    }

    @Test
    void aDugDoubleSlabDropsBothSlabs() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Quarrier");
        // The player stands just off the block that will be dug, on the same level.
        player.m_6034_(0.5, 64, -1.5);
        Block slab = RuinBlocks.get("amethyst_infused_ominous_small_tiles_slab").get();
        BlockPos ground = new BlockPos(0, 63, 0);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(slab, 2));
        TestGame.use(player, ground);
        TestGame.use(player, ground.m_7494_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));

        TestGame.dig(player, ground.m_7494_());

        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(ground.m_7494_()).m_82400_(1), e -> true);
        // Both halves come out as a single item entity holding a stack of 2.
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).m_32055_().m_150930_(slab.m_5456_()));
        assertEquals(2, drops.get(0).m_32055_().m_41613_());
    }

    @Test
    void aRuinBlockDugWithAPickaxeDropsItselfAndDugBareHandedNothing() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Prospector");
        player.m_6034_(0.5, 64, -1.5);
        Block ruin = RuinBlocks.get("nihil_white_polished_stone").get();
        // Two identical ruin blocks sit side by side; the one at x 1 is dug with an empty hand
        // before any tool is held.
        BlockPos bare = new BlockPos(1, 63, 0), picked = new BlockPos(0, 63, 0);
        level.m_7731_(bare, ruin.m_49966_(), 3);
        level.m_7731_(picked, ruin.m_49966_(), 3);

        TestGame.dig(player, bare);
        // The block is removed even by hand; only its drop depends on the tool.
        assertTrue(level.m_8055_(bare).m_60795_(), "dug out by hand");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        TestGame.dig(player, picked);

        // The box grown by 3 covers both dug positions, so a single drop proves that the hand dig
        // dropped nothing.
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(picked).m_82400_(3), e -> true);
        assertEquals(1, drops.size(), "the pickaxe's block drops, the hand's not");
        assertTrue(drops.get(0).m_32055_().m_150930_(ruin.m_5456_()));
    }

    @Test
    void aStairFacesTheWayItsPlacerFacesAndTurnsOverForAClickHighOnASide() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Stairwright");
        // A yaw of -90 is set, and the assertion below expects the stair placed from it to face
        // east.
        player.m_146922_(-90.0F);
        Block stairs = RuinBlocks.get("amethyst_infused_crypt_tuff_bricks_stairs").get();
        BlockPos ground = new BlockPos(0, 63, 0);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(stairs, 2));

        TestGame.use(player, ground);
        BlockState placed = level.m_8055_(ground.m_7494_());
        assertEquals(Direction.EAST, placed.m_61143_(StairBlock.FACING));
        assertEquals(Half.BOTTOM, placed.m_61143_(StairBlock.HALF));

        // The upper half of the ground block's west side.
        TestGame.use(player, new BlockHitResult(new Vec3(0.0, 63.75, 0.5), Direction.WEST, ground, false));
        assertEquals(Half.TOP, level.m_8055_(ground.m_122024_()).m_61143_(StairBlock.HALF));
    }
}
