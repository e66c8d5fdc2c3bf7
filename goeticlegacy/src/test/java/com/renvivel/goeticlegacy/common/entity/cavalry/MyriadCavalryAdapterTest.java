/*
 * A statue cavalry is summoned for a player and captured by left-clicking its rider with a Myriad
 * Tesseract. Holding use for the configured charge and then releasing deploys it again. Capture
 * must remove the rider and leave no horse within 16 blocks. Deployment must produce exactly one
 * rider whose true owner is the same player.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A statue cavalry stored in a Myriad Tesseract and deployed again as one unit. */
class MyriadCavalryAdapterTest {
    @Test
    void cavalryIsCapturedWholeAndDeploysAgainForItsOwner() {
        ServerLevel level = TestGame.level();
        // A 17 by 17 stone floor at y 63 gives ground to the player standing at y 64, to the
        // cavalry summoned three blocks east, and to the later deployment.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(level, "cavalier");
        player.m_6034_(0.5, 64, 0.5);
        SageCavalryEntity rider = StatueFocusSummoner.cavalry(level, player, new Vec3(3.5, 64, 0.5)).orElseThrow();
        ItemStack tesseract = new ItemStack(ModItems.MYRIAD_TESSERACT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tesseract);

        // The left click must report that it handled the entity; only then are the rider's removal
        // and the missing horse checked.
        assertTrue(tesseract.m_41720_().onLeftClickEntity(tesseract, player, rider));
        assertTrue(rider.m_213877_(), "stored away");
        assertTrue(level.m_6443_(SageCavalryHorseEntity.class, player.m_20191_().m_82400_(16), e -> true).isEmpty(),
                "no horse left behind");

        tesseract.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // The last argument is the ticks left on the use. Passing 72000 minus the configured
        // charge treats the hold as exactly the charge time. For example, a 40-tick charge passes
        // 71960.
        tesseract.m_41720_().m_5929_(level, player, tesseract, 72000 - Config.MYRIAD_TESSERACT.deploymentChargeTicks.get());
        List<SageCavalryEntity> deployed = level.m_6443_(SageCavalryEntity.class, player.m_20191_().m_82400_(16), e -> true);
        // Exactly one rider means the cavalry came back as one unit, neither doubled nor lost.
        assertEquals(1, deployed.size());
        assertSame(player, deployed.get(0).getTrueOwner());
    }
}
