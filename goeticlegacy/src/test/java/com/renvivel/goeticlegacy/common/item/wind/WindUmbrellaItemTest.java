/*
 * Tests the wind umbrella. Its use pulls mobs in from the main hand and blows them away from the
 * off hand. Releasing a main-hand hold blasts harder the longer it was charged and launches the
 * wielder. An offhand block cuts hits and turns back projectiles. A closed umbrella softens blows
 * from above and gives a falling wielder an effect. Some tests drive the server alone through the
 * item and Forge events; others press the real use key on a client joined to the server, to check
 * that the release and launch agree on both sides.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

class WindUmbrellaItemTest {

    /**
     * Spawns a mob at the given spot.
     */
    private static LivingEntity mob(ServerLevel level, double x, double y, double z) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        mob.m_6034_(x, y, z);
        level.m_7967_(mob);
        return mob;
    }

    private static ServerPlayer holder(ServerLevel level, InteractionHand hand) {
        ServerPlayer player = TestGame.player(level, "Parasol");
        player.m_6034_(0.5, 64, 0.5);
        player.m_21008_(hand, new ItemStack(ModItems.WIND_UMBRELLA.get()));
        return player;
    }

    @Test
    void mainHandUsePullsEnemiesInAndOffhandUseBlowsThemAway() {
        ServerLevel level = TestGame.level();
        // The mob stands six blocks along positive x from the wielder, so a pull makes its x speed
        // negative and a blow makes it positive.
        LivingEntity mob = mob(level, 6.5, 64, 0.5);
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WIND_UMBRELLA.get()));

        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(mob.m_20184_().f_82479_ < 0.0, "pulled toward the wielder");
        // The main-hand use also leaves the umbrella in use.
        assertTrue(player.m_6117_());

        // The main-hand use is ended and the mob's motion zeroed, so the offhand push is measured
        // alone.
        player.m_5810_();
        mob.m_20256_(Vec3.f_82478_);
        player.m_21206_().m_41720_().m_7203_(level, player, InteractionHand.OFF_HAND);
        assertTrue(mob.m_20184_().f_82479_ > 0.0, "blown away from the wielder");
    }

    @Test
    void releasingAFullMainHandChargeBlastsFourTimesHarderAndLaunchesTheWielder() {
        ServerLevel level = TestGame.level();
        LivingEntity mob = mob(level, 4.5, 64, 0.5);
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);

        // Held only through the 6-tick dead zone: no charge.
        player.m_6672_(InteractionHand.MAIN_HAND);
        // Taking 6 off the remaining use time makes the hold last 6 ticks at release.
        player.f_20936_ -= 6;
        player.m_21253_();
        double plain = mob.m_20184_().f_82479_;
        assertTrue(plain > 0.0);
        // The uncharged release launches the wielder up at 0.15.
        assertEquals(0.15, player.m_20184_().f_82480_, 1e-6);

        mob.m_20256_(Vec3.f_82478_);
        // 30 ticks past the dead zone: the full charge of 3.
        player.m_6672_(InteractionHand.MAIN_HAND);
        // 36 ticks are the 6 dead-zone ticks plus 30 of charge.
        player.f_20936_ -= 36;
        player.m_21253_();
        // The blast is four times the plain one, and the launch 0.9 is six times 0.15.
        assertEquals(4.0 * plain, mob.m_20184_().f_82479_, 1e-6);
        assertEquals(0.9, player.m_20184_().f_82480_, 1e-6);
    }

    @Test
    void theUseKeyLetGoReleasesTheUmbrellaOnBothSides() {
        // Sets up the client, whose local player is linked to the server player of the same name.
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);
        net.minecraft.client.player.LocalPlayer local = TestGame.localPlayer("Parasol");
        // Looking at nothing lets the use key open the umbrella, not act on a block or entity.
        TestGame.lookAt(null);
        // Holding the use key for one client tick must start the use on both client and server.
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.clientTick();
        assertTrue(local.m_6117_() && player.m_6117_(), "the held use key opened the umbrella on both sides");

        // Letting the key go for one tick must end the use on both sides.
        TestGame.press(minecraft.f_91066_.f_92095_, false);
        TestGame.clientTick();
        assertFalse(local.m_6117_(), "released on the client");
        assertFalse(player.m_6117_(), "released on the server");
        assertEquals(0.15, player.m_20184_().f_82480_, 1e-6, "the server's release (within the dead zone) launched him");
    }

    @Test
    void theLaunchOfTheLetGoUmbrellaLiftsItsUserOnHisClient() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        // A block at y 63 gives the player a floor under his feet at y 64.
        level.m_46597_(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        holder(level, InteractionHand.MAIN_HAND);
        net.minecraft.client.player.LocalPlayer local = TestGame.localPlayer("Parasol");
        TestGame.lookAt(null);
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.clientTick();
        TestGame.press(minecraft.f_91066_.f_92095_, false);
        TestGame.clientTick();

        // One server tick in the client context, then one client tick, carry the launch to the
        // local player: 64 plus 0.15.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        TestGame.clientTick();
        assertEquals(64.15, local.m_20186_(), 1e-6, "the server's launch (within the dead zone) moved him on his client");
    }

    @Test
    void theUserALongHoldLaunchesLandsAndStaysOnTheFloor() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        level.m_46597_(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);
        net.minecraft.client.player.LocalPlayer local = TestGame.localPlayer("Parasol");
        TestGame.lookAt(null);
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        // Runs 100 paired client and server ticks and lets the key go at tick 40, a long charged
        // hold. Its launch must end with the player back at y 64 on both sides.
        for (int tick = 0; tick < 100; tick++) {
            if (tick == 40) TestGame.press(minecraft.f_91066_.f_92095_, false);
            TestGame.clientTick();
            TestGame.withClient(() -> TestGame.tick(level, 1));
        }
        assertEquals(64.0, local.m_20186_(), 1e-6, "he stays on the floor on his client");
        assertEquals(64.0, player.m_20186_(), 1e-6, "he stays on the floor on the server");
    }

    @Test
    void anOffhandBlockTakesNinetyPercentOffAHitUnlessTheDamageBypassesIt() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.OFF_HAND);
        ItemStack umbrella = player.m_21206_();
        // Starts the offhand use, which is the block.
        player.m_6672_(InteractionHand.OFF_HAND);
        // A mob-attack damage source from a mob two blocks away.
        DamageSource hit = level.m_269111_().m_269333_(mob(level, 2.5, 64, 0.5));

        player.m_6469_(hit, 25.0F);
        // 25 damage less 90% is 2.5, leaving 17.5 of 20 health. The block wears the umbrella by 2.
        assertEquals(17.5F, player.m_21223_(), 1e-5);
        assertEquals(2, umbrella.m_41773_());

        // Magic damage bypasses shields (the game's damage type tags).
        LivingHurtEvent bypassing = new LivingHurtEvent(player, level.m_269111_().m_269425_(), 25.0F);
        MinecraftForge.EVENT_BUS.post(bypassing);
        // The bypassing hit keeps its full 25, and the umbrella takes no more wear.
        assertEquals(25.0F, bypassing.getAmount());
        assertEquals(2, umbrella.m_41773_());
    }

    @Test
    void aClosedUmbrellaSoftensBlowsFromAboveByHeight() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);
        // The attackers stand 5 blocks above and level with the wielder; the umbrella is held but
        // not in use.
        LivingHurtEvent fromAbove = new LivingHurtEvent(player, level.m_269111_().m_269333_(mob(level, 2.5, 69, 0.5)), 10.0F);
        LivingHurtEvent fromSameHeight = new LivingHurtEvent(player, level.m_269111_().m_269333_(mob(level, 2.5, 64, 0.5)), 10.0F);

        MinecraftForge.EVENT_BUS.post(fromAbove);
        MinecraftForge.EVENT_BUS.post(fromSameHeight);
        // 5 blocks above is half of the 10 for the full 75%.
        assertEquals(6.25F, fromAbove.getAmount(), 1e-5);
        assertEquals(10.0F, fromSameHeight.getAmount());
    }

    @Test
    void blockingTurnsBackAProjectileThatHitsTheWielder() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.OFF_HAND);
        player.m_6672_(InteractionHand.OFF_HAND);
        // The arrow moves at speed 1 along negative x.
        SpectralArrow arrow = new SpectralArrow(EntityType.SPECTRAL_ARROW, level);
        arrow.m_20256_(new Vec3(-1.0, 0.0, 0.0));

        // A hit on the blocking wielder is posted straight to the bus.
        ProjectileImpactEvent impact = new ProjectileImpactEvent(arrow, new EntityHitResult(player));
        MinecraftForge.EVENT_BUS.post(impact);
        // The impact is cancelled, and the arrow flies back along positive x at the same speed,
        // now owned by the wielder.
        assertTrue(impact.isCanceled());
        assertEquals(1.0, arrow.m_20184_().f_82479_, 1e-6);
        assertSame(player, arrow.m_19749_());
    }

    @Test
    void aFallingWielderOfAClosedUmbrellaFloatsDown() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);

        // A 5-block fall with the umbrella only held, not in use, must give the effect.
        TestGame.fall(player, 5.0);
        assertTrue(player.m_21023_(MobEffects.f_19591_));
    }
}
