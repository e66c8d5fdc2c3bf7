/*
 * Tests spear combat by driving the spear's use by hand. spearman puts a player at (0.5, 64, 0.5)
 * facing +z, calls m_6853_(true), gives the spear, runs ten m_6075_ ticks and sets game time 1000.
 * enemyAt spawns a mob at x 0.5 on the same line at a chosen z. useTick plays one held-use server
 * tick: it shifts the player along z, then calls onUseTick with the remaining count. Tests start a
 * charge with use and then check damage, knockback, repeat hits, jabs, lunge velocity, charge
 * expiry, speed stages, the Rhongomyniad release and client hit feedback.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.client.visual.spear.SpearHitFeedback;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SpearCombatTest {

    /** A standing mob whose feet are at the given z, straight ahead of the player. */
    private static LivingEntity enemyAt(ServerLevel level, double z) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        mob.m_7678_(0.5, 64, z, 0.0F, 0.0F);
        level.m_7967_(mob);
        return mob;
    }

    /** A player facing +z with the spear in the main hand. */
    private static ServerPlayer spearman(ServerLevel level, String name, Item spear) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        player.m_6853_(true);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(spear));
        for (int i = 0; i < 10; i++) {
            player.m_6075_();
        }
        // Fixing game time at 1000 gives each test the same start; the repeat-hit test counts up
        // from it.
        TestGame.setGameTime(level, 1000);
        return player;
    }

    /** One server tick of the held use, moving the player the given distance forward first. */
    private static void useTick(ServerLevel level, ServerPlayer player, int heldTicks, double step) {
        // Moving first means onUseTick sees the player already advanced. A 0.5 step each tick is
        // 10 blocks a second at 20 ticks a second.
        player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_() + step, 0.0F, 0.0F);
        ItemStack spear = player.m_21211_();
        // The last argument counts down as m_41779_() minus heldTicks, so held tick 1 passes one
        // less than the full value.
        spear.m_41720_().onUseTick(level, player, spear, spear.m_41779_() - heldTicks);
    }

    @Test
    void aChargingSpearRunsThroughAnEnemyAheadAtSpeed() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Lancer", ModItems.PALE_STEEL_SPEAR.get());
        LivingEntity enemy = enemyAt(level, 9.0);
        ItemStack spear = player.m_21205_();

        spear.m_41720_().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(SpearCombat.hasChargeState(player));
        // Ten half-block steps carry the player from z 0.5 to 5.5, toward the enemy at 9.0.
        for (int held = 1; held <= 10; held++) {
            useTick(level, player, held, 0.5);
        }
        // Base attack 1 plus floor(10 blocks per second x 1.075).
        assertEquals(9.0F, enemy.m_21223_(), 1e-5);
        assertTrue(enemy.m_20184_().f_82481_ > 0.0, "knocked back along the thrust");
        assertEquals(1, spear.m_41773_());
    }

    @Test
    void aPlainSpearHeldStillDoesNoHarm() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Idle", ModItems.PALE_STEEL_SPEAR.get());
        LivingEntity enemy = enemyAt(level, 4.0);

        player.m_21205_().m_41720_().use(level, player, InteractionHand.MAIN_HAND);
        // Without movement the twenty ticks build no speed, so the enemy 3.5 blocks ahead must
        // keep all 20 health.
        for (int held = 1; held <= 20; held++) {
            useTick(level, player, held, 0.0);
        }
        assertEquals(20.0F, enemy.m_21223_());
    }

    @Test
    void oneChargeStrikesTheSameEnemyAgainOnlyAfterTenTicks() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Steady", ModItems.GALES_SPEAR.get());
        LivingEntity enemy = enemyAt(level, 4.0);

        player.m_21205_().m_41720_().use(level, player, InteractionHand.MAIN_HAND);
        int hits = 0;
        float health = enemy.m_21223_();
        // The gale spear always strikes from its 8th held tick; the enemy recovers its hurt time meanwhile.
        for (int held = 1; held <= 27; held++) {
            // Game time and the enemy advance before each use tick, so the ten-tick gap between
            // strikes can actually pass.
            TestGame.setGameTime(level, 1000 + held);
            enemy.m_6075_();
            useTick(level, player, held, 0.0);
            // A hit is any drop below the last seen health, so two strikes within one tick would
            // count once.
            if (enemy.m_21223_() < health) {
                hits++;
                health = enemy.m_21223_();
            }
        }
        // The loop stops at held tick 27, before 28, where a strike ten ticks after 18 would fall.
        assertEquals(2, hits, "struck at held ticks 8 and 18 only");
    }

    @Test
    void aLeftClickJabsTheEnemyWithinReachInsteadOfAVanillaSwing() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Jabber", ModItems.PALE_STEEL_SPEAR.get());
        LivingEntity enemy = enemyAt(level, 3.5);
        ItemStack spear = player.m_21205_();

        // The enemy is 3 blocks ahead; onLeftClickEntity must return true, and the jab takes 1
        // health.
        assertTrue(spear.m_41720_().onLeftClickEntity(spear, player, enemy));
        assertEquals(19.0F, enemy.m_21223_(), 1e-5);
    }

    @Test
    void aJabsHitFeedbackReachesTheClientsTrackingTheJabberAndNoFarOffOne() {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer skirmisher = spearman(level, "Skirmisher", ModItems.PALE_STEEL_SPEAR.get());
        ServerPlayer duelist = spearman(level, "Duelist", ModItems.PALE_STEEL_SPEAR.get());
        // The duelist moves to z −10.5, so an enemy at −7.5 is 3 blocks ahead of him, as the
        // skirmisher's is at 3.5.
        duelist.m_6034_(0.5, 64, -10.5);
        // The jabbers' clients send their left-clicks at their enemies.
        ServerboundInteractPacket first = ServerboundInteractPacket.createAttackPacket(enemyAt(level, 3.5), false);
        ServerboundInteractPacket second = ServerboundInteractPacket.createAttackPacket(enemyAt(level, -7.5), false);
        // The onlooker is 4 blocks from the skirmisher and about 11.7 from the duelist; the hermit
        // is 1000 blocks off.
        TestGame.player(level, "Onlooker").m_6034_(4.5, 64, 0.5);
        TestGame.player(level, "Hermit").m_6034_(1000.5, 64, 0.5);

        // The local client is switched before each attack, so the first packet is seen from the
        // hermit's client and the second from the onlooker's.
        TestGame.localPlayer("Hermit");
        TestGame.withClient(() -> skirmisher.f_8906_.handleInteract(first));
        // Both checks pass 0.5 to ticksSince. The hermit's client must return 0.0, and the
        // onlooker's the 0.5 passed in.
        assertEquals(0.0F, SpearHitFeedback.ticksSince(skirmisher.m_19879_(), 0.5F), "a far-off client is told nothing");

        TestGame.localPlayer("Onlooker");
        TestGame.withClient(() -> duelist.f_8906_.handleInteract(second));
        assertEquals(0.5F, SpearHitFeedback.ticksSince(duelist.m_19879_(), 0.5F), "the onlooker's client marks the hit");
    }

    @Test
    void onlyAnEnhancedSpearCanJabWhileItIsCharging() {
        ServerLevel level = TestGame.level();
        ServerPlayer plain = spearman(level, "Plain", ModItems.PALE_STEEL_SPEAR.get());
        LivingEntity enemy = enemyAt(level, 3.5);
        plain.m_21205_().m_41720_().use(level, plain, InteractionHand.MAIN_HAND);
        // During a plain spear's charge tryJab must fail, leaving the enemy 3 blocks ahead at 20.
        assertFalse(SpearCombat.tryJab(plain));
        assertEquals(20.0F, enemy.m_21223_());

        // The gale spear gets its own level, so the plain spearman and his enemy play no part in
        // it.
        ServerLevel other = TestGame.level();
        ServerPlayer gale = spearman(other, "Gale", ModItems.GALES_SPEAR.get());
        gale.m_21205_().m_41720_().use(other, gale, InteractionHand.MAIN_HAND);
        assertTrue(SpearCombat.tryJab(gale));
    }

    @Test
    void lungeAndTheGaleSpearDriveTheWielderForwardOnAJab() {
        ServerLevel level = TestGame.level();
        ServerPlayer lunger = spearman(level, "Lunger", ModItems.PALE_STEEL_SPEAR.get());
        lunger.m_21205_().m_41663_(ModEnchantments.LUNGE.get(), 2);
        assertTrue(SpearCombat.tryJab(lunger));
        assertEquals(0.916, lunger.m_20184_().f_82481_, 1e-6);

        // Each lunge case runs in its own level, so one player's water or motion cannot reach
        // another's.
        ServerLevel pool = TestGame.level();
        ServerPlayer diver = spearman(pool, "Diver", ModItems.PALE_STEEL_SPEAR.get());
        diver.m_21205_().m_41663_(ModEnchantments.LUNGE.get(), 2);
        // The water block is set at the player's position and one m_6075_ tick runs before the
        // jab; the z velocity must then stay 0.
        pool.m_7731_(diver.m_20183_(), Blocks.f_49990_.m_49966_(), 3);
        diver.m_6075_();
        SpearCombat.tryJab(diver);
        assertEquals(0.0, diver.m_20184_().f_82481_, "no lunge in water");

        ServerLevel other = TestGame.level();
        ServerPlayer gale = spearman(other, "Gust", ModItems.GALES_SPEAR.get());
        assertTrue(SpearCombat.tryJab(gale));
        // The gale spear lunges even without the enchantment.
        assertEquals(0.25, gale.m_20184_().f_82481_, 1e-6);
    }

    @Test
    void theChargeRunsOutWhenItsLastWindowCloses() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Tired", ModItems.PALE_STEEL_SPEAR.get());
        player.m_21205_().m_41720_().use(level, player, InteractionHand.MAIN_HAND);

        // Held tick 209 still leaves the player using. Tick 210 must end the use and clear the
        // charge state.
        useTick(level, player, 209, 0.0);
        assertTrue(player.m_6117_());
        useTick(level, player, 210, 0.0);
        assertFalse(player.m_6117_());
        assertFalse(SpearCombat.hasChargeState(player));
    }

    @Test
    void aPlayerTickWithoutASpearInUseDropsTheCharge() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Dropped", ModItems.PALE_STEEL_SPEAR.get());
        player.m_21205_().m_41720_().use(level, player, InteractionHand.MAIN_HAND);

        // One level tick while the use runs keeps the charge; after m_5810_ the next tick must
        // drop it.
        TestGame.tick(level, 1);
        assertTrue(SpearCombat.hasChargeState(player));
        player.m_5810_();
        TestGame.tick(level, 1);
        assertFalse(SpearCombat.hasChargeState(player));
    }

    @Test
    void chargingTheGaleSpearSpeedsTheWielderUpByStage() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Runner", ModItems.GALES_SPEAR.get());
        player.m_21205_().m_41720_().use(level, player, InteractionHand.MAIN_HAND);

        // Lowering f_20936_ by 70 before one tick must give movement speed 0.17. After m_5810_ and
        // another tick, it must be back to 0.1.
        player.f_20936_ -= 70;
        TestGame.tick(level, 1);
        assertEquals(0.17, player.m_21133_(Attributes.f_22279_), 1e-9);

        player.m_5810_();
        TestGame.tick(level, 1);
        assertEquals(0.1, player.m_21133_(Attributes.f_22279_), 1e-9);
    }

    @Test
    void releasingTheDivineSpearAfterItsDelaySmitesFarAlongTheLook() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = spearman(level, "Paladin", ModItems.RHONGOMYNAID.get());
        LivingEntity far = enemyAt(level, 10.0);
        ItemStack spear = player.m_21205_();

        spear.m_41720_().use(level, player, InteractionHand.MAIN_HAND);
        // Lowering f_20936_ by 9 before release leaves the far enemy whole, while 20 before the
        // second release hurts it, so the delay lies between those values.
        player.f_20936_ -= 9;
        player.m_21253_();
        assertEquals(20.0F, far.m_21223_());

        spear.m_41720_().use(level, player, InteractionHand.MAIN_HAND);
        player.f_20936_ -= 20;
        player.m_21253_();
        assertFalse(SpearCombat.hasChargeState(player), "the release ends the charge");
        assertTrue(far.m_21223_() < 20.0F);
        assertEquals(0, spear.m_41773_(), "the divine spear is never worn");
    }
}
