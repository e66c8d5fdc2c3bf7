/*
 * Checks the gale mace's smash. A hit made while falling adds damage by the height fallen, knocks
 * nearby mobs away and bounces the wielder; plain hits, falls into fluid and late landings add
 * nothing. Helpers spawn mobs at y 64 and a wielder who has just fallen to y 64 with his attack
 * recharged. The tests call the item's hooks in the game's order, onLeftClickEntity before
 * hurtEnemy, or send a real attack packet. A swing at air arms an empty smash that fires on
 * landing through the fall event.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import org.junit.jupiter.api.Test;

class GaleMaceItemTest {

    /**
     * Spawns the mob at y 64, the height where the smasher lands, with the flag set before it
     * joins the level.
     */
    private static LivingEntity mob(ServerLevel level, double x, double z) {
        Mob mob = EntityType.f_20497_.m_20615_(level);
        mob.m_6034_(x, 64, z);
        mob.m_21557_(true);
        level.m_7967_(mob);
        return mob;
    }

    /** A player with a gale mace, attack fully recharged, that has fallen the given height to y 64. */
    private static ServerPlayer smasher(ServerLevel level, float fallen) {
        ServerPlayer player = TestGame.player(level, "Smasher");
        player.m_6034_(0.5, 64 + fallen, 0.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALE_MACE.get()));
        // Thirty ticks let the attack recharge fully before the fall, which the critical hit in
        // the packet test relies on.
        TestGame.tick(level, 30);
        // The fall ends at y 64 and leaves the fallen height on the player for the smash to read.
        TestGame.fall(player, fallen);
        return player;
    }

    @Test
    void aFallingHitSmashesTheTargetKnocksBystandersBackAndBouncesTheWielder() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = smasher(level, 2.0F);
        // The target stands one block from the wielder and the bystander three, so only the
        // bystander's push away from the target is checked.
        LivingEntity target = mob(level, 1.5, 0.5);
        LivingEntity bystander = mob(level, 3.5, 0.5);
        ItemStack mace = player.m_21205_();

        // The attack asks the held item first (Forge's onLeftClickEntity), then hurtEnemy once it hits.
        mace.m_41720_().onLeftClickEntity(mace, player, target);
        mace.m_41720_().m_7579_(mace, target, player);
        // 2 blocks at the configured 3 damage per block.
        assertEquals(14.0F, target.m_21223_(), 1e-5);
        assertTrue(bystander.m_20184_().f_82479_ > 0.0, "pushed away from the target");
        // The wielder bounces up at 0.5 with his fall distance reset to zero, so the landing
        // cannot hurt him. The hit costs one point of durability.
        assertEquals(0.5, player.m_20184_().f_82480_, 1e-6);
        assertEquals(0.0F, player.f_19789_);
        assertEquals(1, mace.m_41773_());
    }

    @Test
    void aChargedFallingAttackDealsTheWeaponHitAndTheWholeSmash() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = smasher(level, 2.0F);
        LivingEntity target = mob(level, 1.5, 0.5);
        // A few more ticks pass between the fall and the attack packet.
        TestGame.tick(level, 4);

        // A real attack packet runs the game's own attack path, critical hit included.
        player.f_8906_.handleInteract(ServerboundInteractPacket.createAttackPacket(target, false));
        // The weapon's critical 6 x 1.5, then the smash's 2 blocks x 3, not cut by the hit's hurt time.
        assertEquals(5.0F, target.m_21223_(), 1e-5);
    }

    @Test
    void aHitWithoutAFallOnlyWearsTheMace() {
        ServerLevel level = TestGame.level();
        // A fall of 1.5 blocks: the hit leaves health at 20 and only wears the mace by one point.
        ServerPlayer player = smasher(level, 1.5F);
        LivingEntity target = mob(level, 1.5, 0.5);
        ItemStack mace = player.m_21205_();

        mace.m_41720_().onLeftClickEntity(mace, player, target);
        mace.m_41720_().m_7579_(mace, target, player);
        assertEquals(20.0F, target.m_21223_());
        assertEquals(1, mace.m_41773_());

        // A fall that ends in water or lava does not smash either.
        for (Block fluid : new Block[] {Blocks.f_49990_, Blocks.f_49991_}) {
            // The fluid goes two blocks below the player, where the next fall of 2 ends.
            level.m_7731_(player.m_20183_().m_6625_(2), fluid.m_49966_(), 3);
            TestGame.fall(player, 2.0);
            mace.m_41720_().onLeftClickEntity(mace, player, target);
            mace.m_41720_().m_7579_(mace, target, player);
            assertEquals(20.0F, target.m_21223_(), "no smash into " + fluid);
        }
    }

    @Test
    void aSwingInTheAirArmsAnEmptySmashThatLandsWithTheWielder() {
        ServerLevel level = TestGame.level();
        // A row of blocks at y 61 from x -2 to 2 is the floor the empty smash lands on.
        for (int x = -2; x <= 2; x++) {
            level.m_7731_(new BlockPos(x, 61, 0), Blocks.f_50069_.m_49966_(), 3);
        }
        ServerPlayer player = smasher(level, 2.0F);
        LivingEntity nearby = mob(level, 1.5, 0.5);
        // A main-hand swing that hits nothing arms the empty smash.
        player.m_21011_(InteractionHand.MAIN_HAND, false);

        // This further fall lands on the floor and sets off the armed smash.
        TestGame.fall(player, 3.0);
        // Half the full smash on landing: 4 blocks x 3 x 0.5; the landing hurts the wielder not.
        assertEquals(14.0F, nearby.m_21223_(), 1e-5);
        assertTrue(nearby.m_20184_().f_82479_ > 0.0, "pushed away from the wielder");
        assertTrue(player.m_20184_().f_82480_ > 0.0);
        // Full health shows the landing did the wielder no harm.
        assertEquals(player.m_21233_(), player.m_21223_());

        // Once that swing has run its course in the player's ticks, a new one arms again.
        TestGame.tick(level, 6);
        // The player is lifted to y 68 and falls 2 before the new swing, then falls 5 to land and
        // set off the second smash.
        player.m_6034_(0.5, 68, 0.5);
        TestGame.fall(player, 2.0);
        player.m_21011_(InteractionHand.MAIN_HAND, false);
        TestGame.fall(player, 5.0);
        assertTrue(nearby.m_21223_() < 14.0F, "a second smash");
    }

    @Test
    void anEmptySmashArmedMoreThanFortyTicksBeforeLandingFizzles() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = smasher(level, 4.0F);
        LivingEntity nearby = mob(level, 1.5, 0.5);
        // The swing comes at game time 999 and the landing at 1041, 42 ticks apart, just past the
        // 40-tick limit.
        TestGame.setGameTime(level, 999);
        player.m_21011_(InteractionHand.MAIN_HAND, false);
        TestGame.tick(level, 1);

        TestGame.setGameTime(level, 1041);
        // A landing of 4 blocks is posted straight to the bus, so only the fall handlers decide.
        // It must not be cancelled, and the mob keeps its 20 health.
        LivingFallEvent landing = new LivingFallEvent(player, 4.0F, 1.0F);
        MinecraftForge.EVENT_BUS.post(landing);
        assertFalse(landing.isCanceled());
        assertEquals(20.0F, nearby.m_21223_());
    }
}
