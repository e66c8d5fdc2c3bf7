/*
 * Checks statues, statue servant spawn eggs, statue cores and nihil blocks by simulating a
 * player's right-clicks and digs in a test level. floored() lays a 7×7 floor at y -1. useOnFloor()
 * clicks the top of the floor block at the origin, so whatever is placed lands at STATUE. click()
 * aims at a block's north face. Ownership is checked by comparing the placer's id with the owner
 * held by the block entity, and a stranger's click must return PASS and change nothing.
 */
package com.renvivel.goeticlegacy.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StatueBlockTest {
    private static final BlockPos FLOOR = new BlockPos(0, -1, 0);
    /**
     * The statue's lower half sits at the origin; its upper half is one block higher, at y 1.
     */
    private static final BlockPos STATUE = FLOOR.m_7494_();

    private static ServerLevel floored() {
        ServerLevel level = TestGame.level();
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.m_46597_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_());
        return level;
    }

    private static InteractionResult useOnFloor(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit point (0.5, 0, 0.5) lies on the top face of the floor block at y -1, so the item
        // is placed into the origin.
        BlockHitResult hit = new BlockHitResult(new Vec3(0.5, 0, 0.5), Direction.UP, FLOOR, false);
        return TestGame.use(player, hit);
    }

    private static InteractionResult click(ServerPlayer player, BlockPos pos) {
        return TestGame.use(player, new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
    }

    @Test
    void placedStatueStandsTwoBlocksTallAndOnlyItsOwnerReposesOrLightsIt() {
        ServerLevel level = floored();
        ServerPlayer owner = TestGame.player(level, "Sculptor");
        ServerPlayer stranger = TestGame.player(level, "Vandal");
        useOnFloor(owner, new ItemStack(ModItems.STATUE_SPEARMAN.get()));
        // The hand is emptied after placing so that later clicks act with an empty hand instead of
        // placing again.
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        assertTrue(level.m_8055_(STATUE).m_60734_() instanceof StatueBlock);
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(STATUE.m_7494_()).m_61143_(StatueBlock.HALF));
        StatueBlockEntity statue = (StatueBlockEntity) level.m_7702_(STATUE);
        assertEquals(owner.m_20148_(), statue.owner());

        int pose = statue.pose();
        // The upper half is clicked but the lower half's block entity is read, so both halves must
        // lead to the same statue.
        click(owner, STATUE.m_7494_());
        assertNotEquals(pose, statue.pose(), "the upper half edits the same statue");
        owner.m_20260_(true);
        // The owner sneaks with a statue core in the off hand, and in that case a click flips the
        // glow instead of the pose.
        owner.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.STATUE_CORE.get()));
        boolean glow = statue.glow();
        click(owner, STATUE);
        assertNotEquals(glow, statue.glow());

        int posed = statue.pose();
        // The stranger's click returns PASS, and the pose stays at the value the owner last set.
        assertEquals(InteractionResult.PASS, click(stranger, STATUE));
        assertEquals(posed, statue.pose());
    }

    @Test
    void spawnEggBindsAStatueServantToASneakingPlayerOnly() {
        ServerLevel level = floored();
        ServerPlayer player = TestGame.player(level, "Summoner");
        player.m_20260_(true);
        useOnFloor(player, new ItemStack(ModItems.STATUE_SPEARMAN_SERVANT_SPAWN_EGG.get()));
        player.m_20260_(false);
        // The same egg is used again without sneaking, so this statue gets no owner.
        useOnFloor(player, new ItemStack(ModItems.STATUE_SPEARMAN_SERVANT_SPAWN_EGG.get()));

        List<StatueEntity> statues = new ArrayList<>();
        for (Entity entity : level.m_8583_()) if (entity instanceof StatueEntity statue) statues.add(statue);
        // The order of the checks assumes the level lists entities in spawn order, sneaking
        // placement first.
        assertEquals(2, statues.size());
        assertEquals(player, statues.get(0).getTrueOwner());
        assertNull(statues.get(1).getTrueOwner());
    }

    @Test
    void statueCoreIsSwitchedByItsOwnersEmptyHandOnly() {
        ServerLevel level = floored();
        ServerPlayer owner = TestGame.player(level, "Keeper");
        ServerPlayer stranger = TestGame.player(level, "Meddler");
        useOnFloor(owner, new ItemStack(ModItems.STATUE_CORE.get()));
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        StatueCoreBlockEntity core = (StatueCoreBlockEntity) level.m_7702_(STATUE);
        assertEquals(owner.m_20148_(), core.owner());
        boolean enabled = core.enabled();

        click(owner, STATUE);
        assertNotEquals(enabled, core.enabled());
        assertEquals(InteractionResult.PASS, click(stranger, STATUE));
        // After the stranger's PASS the core still holds the state the owner set, which differs
        // from the original.
        assertNotEquals(enabled, core.enabled());
    }

    /** How many stacks of the item lie dropped at the position. */
    private static int drops(ServerLevel level, BlockPos pos, Item item) {
        // Counts matching item entities, not items, within the block's box grown by one block.
        return level.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(1), e -> e.m_32055_().m_150930_(item)).size();
    }

    @Test
    void aDugNihilBlockAndAnEmptyStatueCoreDropThemselves() {
        ServerLevel level = floored();
        // The mod's data is loaded first, and the drop checks below depend on it.
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Digger");
        useOnFloor(player, new ItemStack(ModItems.NIHIL_BLOCK.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The nihil block is dug by hand, and exactly one of it must drop.
        TestGame.dig(player, STATUE);
        assertEquals(1, drops(level, STATUE, ModItems.NIHIL_BLOCK.get()));

        useOnFloor(player, new ItemStack(ModItems.STATUE_CORE.get()));
        // The same tool that the ruin tests use for a dig with drops is put in hand before the
        // core is dug.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        TestGame.dig(player, STATUE);
        assertEquals(1, drops(level, STATUE, ModItems.STATUE_CORE.get()));
    }
}
