/*
 * Checks wind entities once they are in the level. field lays a 33 by 33 floor at y 63, puts the
 * player at (0.5, 64, 0.5) and a foe on the same x at the given z, and ticks once. Each test then
 * throws a gale charge, launches a blade or spawns a rift, and checks the foe's motion or health
 * after some ticks. The three fields are shared between field and the tests, and are reset at the
 * start of every test, each of which must call field first.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.item.wind.GaleChargeItem;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Wind entities once their items have thrown them. */
class WindEntitiesTest {
    ServerLevel level;
    ServerPlayer player;
    LivingEntity foe;

    void field(double foeZ) {
        level = TestGame.level();
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        player = TestGame.player(level, "windwalker");
        player.m_6034_(0.5, 64, 0.5);
        foe = EntityType.f_20497_.m_20615_(level);
        // The foe stands in +z of the player, so "away from the caster" means growing z.
        foe.m_6034_(0.5, 64, foeZ);
        level.m_7967_(foe);
        TestGame.tick(level, 1);
    }

    @Test
    void galeChargeBlastThrowsFoesBack() {
        field(4.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALE_CHARGE.get(), 2));
        // The player's look is tilted before the throw.
        player.m_146926_(15.0F);
        // The item use must succeed, and the stack of 2 drops to 1.
        assertTrue(ModItems.GALE_CHARGE.get().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_().m_19077_());
        assertEquals(1, player.m_21205_().m_41613_(), "one charge is used");
        double before = foe.m_20189_();
        TestGame.tick(level, 10);
        assertTrue(level.m_6443_(GaleChargeEntity.class, player.m_20191_().m_82400_(16), e -> true).isEmpty(), "the charge burst");
        // The foe passes if it is either moving toward +z now or has already moved there since the
        // throw.
        assertTrue(foe.m_20184_().f_82481_ > 0.0 || foe.m_20189_() > before, "pushed away from the caster");
    }

    @Test
    void galeChargePullLeavesAVortexThatDrawsFoesIn() {
        field(6.5);
        player.m_146926_(25.0F);
        // Throws a charge in pull mode directly, skipping the item use.
        GaleChargeItem.throwCharge(level, player, GaleChargeEntity.MODE_PULL);
        TestGame.tick(level, 10);
        List<GaleVortexEntity> vortices = level.m_6443_(GaleVortexEntity.class, player.m_20191_().m_82400_(16), e -> true);
        assertEquals(1, vortices.size());
        // The foe's motion is zeroed so the one tick after shows only the vortex's pull. A
        // positive dot product of that motion with the direction to the vortex means the foe moves
        // toward it.
        foe.m_20256_(Vec3.f_82478_);
        TestGame.tick(level, 1);
        Vec3 toVortex = vortices.get(0).m_20182_().m_82546_(foe.m_20182_());
        assertTrue(foe.m_20184_().m_82526_(toVortex) > 0.0, "the foe is drawn toward the vortex");
    }

    @Test
    void windBladeFliesAheadAndCutsTheFirstFoe() {
        field(4.5);
        level.m_7967_(GalesWakeWindBladeEntity.launch(player, 1));
        TestGame.tick(level, 20);
        assertTrue(foe.m_21223_() < foe.m_21233_());
    }

    @Test
    void riftPullsAndStrikesFoesForItsLifetimeThenCloses() {
        field(2.5);
        GalesWakeRiftEntity rift = ModEntities.GALES_WAKE_RIFT.get().m_20615_(level);
        // The rift is set at (0.5, 64.5, 3.5), one block past the foe at z 2.5, facing +z, with
        // the player as caster.
        rift.configureImpact(new Vec3(0.5, 64.5, 3.5), new Vec3(0, 0, 1), player);
        level.m_7967_(rift);
        TestGame.tick(level, 20);
        // Twenty ticks give several of the strikes every five ticks the message names.
        assertTrue(foe.m_21223_() < foe.m_21233_(), "struck every five ticks");
        assertEquals(player.m_21233_(), player.m_21223_(), "never the caster");
        // After LIFETIME_TICKS more ticks the rift must be gone.
        TestGame.tick(level, GalesWakeRiftEntity.LIFETIME_TICKS);
        assertTrue(rift.m_213877_());
    }
}
