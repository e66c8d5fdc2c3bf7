/*
 * Tests the gale plume fan. On the ground its use casts a Goety cyclone; in the air it lifts the
 * wielder. The lift sets a flag in the player's persistent data that cancels fall distance until
 * he lands, unless a gale mace is held. Further tests cover the fire tornado cast while wearing
 * Goety's unholy hat and robe, enchantment scaling, refusal on cooldown, swirling from a fan worn
 * as a curio, and the rise of the fan's wind particles on the client.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class GalePlumeFanItemTest {
    /**
     * The persistent-data key the fan sets while the updraft's fall protection lasts. The tests
     * read it to see the protection start and end.
     */
    private static final String FALL_PROTECTED = "GoeticLegacyGaleFanFallProtected";

    /**
     * The fanner stands at y 64 with the on-ground flag set as given. That flag alone decides
     * between a cyclone and a lift.
     */
    private static ServerPlayer fanner(ServerLevel level, boolean onGround) {
        ServerPlayer player = TestGame.player(level, "Fanner");
        player.m_6034_(0.5, 64, 0.5);
        player.m_6853_(onGround);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALE_PLUME_FAN.get()));
        return player;
    }

    private static List<Cyclone> cyclones(ServerLevel level, ServerPlayer player) {
        // Any cyclone within 8 blocks of the player's box counts.
        return level.m_6443_(Cyclone.class, player.m_20191_().m_82400_(8), c -> true);
    }

    @Test
    void onTheGroundTheFanCastsACycloneAndInTheAirItLiftsTheWielder() {
        ServerLevel level = TestGame.level();
        ServerPlayer grounded = fanner(level, true);
        ItemStack fan = grounded.m_21205_();

        fan.m_41720_().m_7203_(level, grounded, InteractionHand.MAIN_HAND);
        List<Cyclone> cast = cyclones(level, grounded);
        assertEquals(1, cast.size());
        assertSame(grounded, cast.get(0).getTrueOwner());
        // The base cyclone deals 4 damage, lives 900 ticks and belongs to the caster; the fan then
        // goes on cooldown.
        assertEquals(4.0F, cast.get(0).getDamage());
        assertEquals(900, cast.get(0).getTotalLife());
        assertTrue(grounded.m_36335_().m_41519_(fan.m_41720_()));

        // A separate level, so the airborne check cannot see the cyclone just cast on the ground.
        ServerLevel sky = TestGame.level();
        ServerPlayer airborne = fanner(sky, false);
        airborne.m_21205_().m_41720_().m_7203_(sky, airborne, InteractionHand.MAIN_HAND);
        // The airborne use gives an upward speed of exactly 2.2, sets the protection flag and
        // casts no cyclone.
        assertEquals(2.2, airborne.m_20184_().f_82480_, 1e-9);
        assertTrue(airborne.getPersistentData().m_128471_(FALL_PROTECTED));
        assertTrue(cyclones(sky, airborne).isEmpty());
    }

    @Test
    void inGoetysUnholySetTheFanCastsAFireTornado() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = fanner(level, true);
        // Unholy hat and robe are worn in the head and back curio slots.
        TestGame.equipCurio(player, "head", new ItemStack(com.Polarice3.Goety.common.items.ModItems.UNHOLY_HAT.get()));
        TestGame.equipCurio(player, "back", new ItemStack(com.Polarice3.Goety.common.items.ModItems.UNHOLY_ROBE.get()));

        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // Exactly one fire tornado and no cyclone: the set swaps the spell rather than adding to
        // it.
        assertEquals(1, level.m_6443_(FireTornado.class, player.m_20191_().m_82400_(8), c -> true).size());
        assertTrue(cyclones(level, player).isEmpty());
    }

    @Test
    void potencyAndDurationEnchantmentsScaleTheCyclone() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = fanner(level, true);
        // Potency 2 and duration 1 are added to the fan before the cast.
        player.m_21205_().m_41663_(ModEnchantments.POTENCY.get(), 2);
        player.m_21205_().m_41663_(ModEnchantments.DURATION.get(), 1);

        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        Cyclone cyclone = cyclones(level, player).get(0);
        // With those enchantments the damage rises from 4 to 20 and the life from 900 to 2250.
        assertEquals(20.0F, cyclone.getDamage());
        assertEquals(2250, cyclone.getTotalLife());
    }

    @Test
    void aFanOnCooldownCastsNothing() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = fanner(level, true);
        ItemStack fan = player.m_21205_();
        // A 20-tick cooldown is set directly on the fan's item.
        player.m_36335_().m_41524_(fan.m_41720_(), 20);

        // On cooldown the use fails and casts nothing.
        assertSame(InteractionResult.FAIL, fan.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertTrue(cyclones(level, player).isEmpty());
    }

    @Test
    void anUpdraftCancelsFallDistanceUntilLandingUnlessAGaleMaceIsHeld() {
        ServerLevel level = TestGame.level();
        // The floor at y 51 lies under all three falls of this test; the last fall lands on it.
        level.m_7731_(new BlockPos(0, 51, 0), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = fanner(level, false);
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);

        TestGame.fall(player, 6.0);
        // While the updraft lasts, a 6-block fall leaves fall distance at zero.
        assertEquals(0.0F, player.f_19789_);

        // A gale mace in the off hand stops the cancelling, so the next 6 blocks are counted.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.GALE_MACE.get()));
        TestGame.fall(player, 6.0);
        assertEquals(6.0F, player.f_19789_);

        // Landing with the mace halves that one fall (3 blocks past the safe 3, halved, rounded up) and ends the protection.
        TestGame.fall(player, 1.0);
        // Health ends two below the maximum, and the flag is cleared on landing.
        assertEquals(player.m_21233_() - 2.0F, player.m_21223_());
        assertFalse(player.getPersistentData().m_128471_(FALL_PROTECTED));
    }

    @Test
    void landingEndsTheUpdraftProtection() {
        ServerLevel level = TestGame.level();
        // The floor at y 38 is 26 blocks below the player, the length of the fall.
        level.m_7731_(new BlockPos(0, 38, 0), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = fanner(level, false);
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);

        // A fall long enough for his ticks to spend the updraft's rise.
        TestGame.fall(player, 26.0);
        // Landing clears the protection flag.
        assertFalse(player.getPersistentData().m_128471_(FALL_PROTECTED));
    }

    @Test
    void wornAsACurioTheFanKeepsSwirlingUp() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = fanner(level, true);
        // The fan sits in the mod's curio slot and the main hand is emptied, so only the worn fan
        // can act.
        TestGame.equipCurio(player, "goeticlegacy", player.m_21205_());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

        // The effect is tied to game time: a tick starting at 40 gives no swirling, one starting
        // at 79 does.
        TestGame.setGameTime(level, 40);
        TestGame.tick(level, 1);
        assertFalse(player.m_21023_(GoetyEffects.SWIRLING.get()));
        TestGame.setGameTime(level, 79);
        TestGame.tick(level, 1);
        assertTrue(player.m_21023_(GoetyEffects.SWIRLING.get()));
    }

    @Test
    void theFansWindWispsDriftUpByTheirHeightAsTheyBlowAlong() {
        ParticleEngine engine = TestGame.client().f_91061_;
        // One wisp of the fan's burst as the client makes it from the server's particles (count 0: the
        // offsets are its motion), blown level along the look; width 1 lives 12 ticks.
        Particle wisp = engine.m_107370_(new WindBlowParticleOption(1.0F, 1.0F, 1.0F, 1, 0.5F),
                0.5, 65.0, 0.5, 0.45, 0.0, 0.0);
        // Ticks the engine at most 20 times, stopping once the wisp is gone, which leaves room for
        // its 12-tick life.
        for (int i = 0; i < 20 && engine.getParticles().contains(wisp); i++) {
            engine.m_107388_();
        }
        assertFalse(engine.getParticles().contains(wisp));
        // The wisp's box bottom started at 65, so it ends 0.5 higher.
        assertEquals(65.5, wisp.getBoundingBox().f_82289_, 1e-6, "over its life the wisp rises by its height");
    }
}
