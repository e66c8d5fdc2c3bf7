/*
 * Tests the statue cavalry spawn egg used on a stone floor. One two-egg stack is used twice
 * through useOnFloor, once while sneaking at x 5 and once plainly at x -5. The spawned riders are
 * then found in a box around the player and told apart by the sign of their x position, to check
 * ownership and mounted combat.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The statue cavalry egg used on the ground: a mounted rider, bound to a sneaking user. */
class StatueCavalrySpawnEggItemTest {
    /**
     * The same stack object is passed on each call, so each use takes from one shared count.
     */
    static InteractionResult useOnFloor(ServerPlayer player, ItemStack egg, BlockPos floor) {
        player.m_21008_(InteractionHand.MAIN_HAND, egg);
        return TestGame.use(player, floor);
    }

    @Test
    void sneakingUserGetsAnOwnedMountedRiderOthersAnUnboundOneAndEachCostsAnEgg() {
        ServerLevel level = TestGame.level();
        // A 25 by 25 stone floor at y 63 gives both target spots, at x 5 and x -5, ground to spawn
        // on.
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = TestGame.player(level, "horse breeder");
        player.m_6034_(0.5, 64, 0.5);
        ItemStack eggs = new ItemStack(ModItems.STATUE_CAVALRY_SPAWN_EGG.get(), 2);

        player.m_20260_(true);
        assertEquals(InteractionResult.CONSUME, useOnFloor(player, eggs, new BlockPos(5, 63, 0)));
        player.m_20260_(false);
        assertEquals(InteractionResult.CONSUME, useOnFloor(player, eggs, new BlockPos(-5, 63, 0)));

        // Two eggs and two uses leave the stack empty.
        assertTrue(eggs.m_41619_(), "one egg per cavalry");
        // The player's box grown by 16 reaches both riders, about five blocks away on either side.
        List<SageCavalryEntity> riders = level.m_6443_(SageCavalryEntity.class, player.m_20191_().m_82400_(16), e -> true);
        assertEquals(2, riders.size());
        // The sneaking use was at x 5, so the rider with positive x is the owned one and the one
        // with negative x is unbound.
        SageCavalryEntity owned = riders.stream().filter(r -> r.m_20185_() > 0).findFirst().orElseThrow();
        SageCavalryEntity unbound = riders.stream().filter(r -> r.m_20185_() < 0).findFirst().orElseThrow();
        assertSame(player, owned.getTrueOwner());
        assertNull(unbound.getTrueOwner());
        assertTrue(owned.usesMountedCombat() && unbound.usesMountedCombat(), "each comes as a mounted body");
    }
}
