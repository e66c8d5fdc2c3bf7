/*
 * Exercises the gale tome and WindFlightService on a test server, and in one case a paired client.
 * Using the held tome starts a flight and reports its remaining ticks in PacketWindFlightState:
 * 100 at the start and 0 at the end. It also puts the item on cooldown and spares the carrier from
 * fall damage. The cases cover take-off refused on a vine or in water, the lease running out,
 * mounting, a cooldown kept by the service beyond the item cooldown, and the passive disable tag.
 * reader pins game time at 1000, the base for the cooldown numbers.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WindBookItemTest {

    /**
     * Game time 1000 is what the second-flight test counts from: a use fails at 1199 and succeeds
     * at 1200, 200 ticks on.
     */
    private static ServerPlayer reader(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WIND_BOOK.get()));
        TestGame.setGameTime(level, 1000);
        return player;
    }

    private static InteractionResult use(ServerLevel level, ServerPlayer player) {
        return player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
    }

    /** The player falls 12 blocks onto stone: whether it lands unhurt. */
    private static boolean fallCancelled(ServerPlayer player) {
        // The feet start at 64 and the block sits at 51, so its top is at 52: the drop is 64 minus
        // 52, the 12 blocks of the javadoc.
        player.m_6034_(0.5, 64, 0.5);
        player.m_9236_().m_7731_(new BlockPos(0, 51, 0), Blocks.f_50069_.m_49966_(), 3);
        TestGame.fall(player, 13.0);
        // Only exactly full health counts as unhurt, so even a fraction of a point lost means the
        // fall got through.
        return player.m_21223_() == player.m_21233_();
    }

    @Test
    void usingTheGaleTomeStartsAFiveSecondFlightAndCarryingItCancelsFalls() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Aeronaut");
        level.m_7731_(player.m_20183_(), Blocks.f_50191_.m_49966_(), 3);
        assertSame(InteractionResult.FAIL, use(level, player), "no take-off while holding onto a vine");
        level.m_7731_(player.m_20183_(), Blocks.f_49990_.m_49966_(), 3);
        player.m_6075_();
        assertSame(InteractionResult.FAIL, use(level, player), "no take-off while standing in water");
        // The player's block is set to f_50016_, which removes the water before the successful
        // use.
        level.m_7731_(player.m_20183_(), Blocks.f_50016_.m_49966_(), 3);
        player.m_6075_();

        // Only now, clear of vine and water, must the use succeed.
        assertSame(InteractionResult.CONSUME, use(level, player));
        assertTrue(WindFlightService.isActive(player));
        // A count of 100 remaining ticks is the five seconds of the test name at 20 ticks a
        // second.
        assertEquals(100, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightState.class).remainingTicks());
        assertTrue(player.m_36335_().m_41519_(ModItems.WIND_BOOK.get()));
        // The fall is tested right after take-off, while the flight is still running.
        assertTrue(fallCancelled(player));
    }

    @Test
    void theFlightEndsWhenItsLeaseRunsOut() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Lease");
        use(level, player);

        // After 99 ticks the flight is still on; the 100th tick, matching the 100 sent at the
        // start, ends it.
        TestGame.tick(level, 99);
        assertTrue(WindFlightService.isActive(player));
        TestGame.tick(level, 1);
        assertFalse(WindFlightService.isActive(player));
        // The last packet sent carries 0, so the client is told the flight is over too.
        assertEquals(0, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightState.class).remainingTicks());
    }

    @Test
    void mountingEndsTheFlightAtOnce() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Rider");
        use(level, player);
        ArmorStand seat = new ArmorStand(level, 0.5, 1, 0.5);
        level.m_7967_(seat);

        // The 0 must already have been sent when the mount call returns, so the flight ends on
        // mounting itself and not on a later tick.
        assertTrue(player.m_7998_(seat, true));
        assertEquals(0, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightState.class).remainingTicks());
        // Getting off must not bring the flight back.
        player.m_8127_();
        assertFalse(WindFlightService.isActive(player), "no flight left after getting off");
    }

    @Test
    void aSecondFlightWaitsForTheCooldownEvenWhenTheItemCooldownIsGone() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Again");
        use(level, player);
        TestGame.tick(level, 100);
        // This loop of 200 calls is what clears the item cooldown named in the test, leaving only
        // the service's own cooldown to block the next use.
        for (int i = 0; i < 200; i++) {
            player.m_36335_().m_41518_();
        }

        // Counting from the use at 1000, 1199 is one tick short of the 200-tick wait and 1200 is
        // the first time a new flight may start.
        TestGame.setGameTime(level, 1199);
        assertSame(InteractionResult.FAIL, use(level, player));
        TestGame.setGameTime(level, 1200);
        assertSame(InteractionResult.CONSUME, use(level, player));
    }

    @Test
    void aTomeWithItsPassiveSwitchedOffNeitherFliesNorBreaksFalls() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Muted");
        // A single tag on the held stack has to switch off both take-off and fall protection.
        player.m_21205_().m_41784_().m_128379_(GuideBookPassiveToggleHandler.DISABLED_TAG, true);

        assertSame(InteractionResult.FAIL, use(level, player));
        assertFalse(WindFlightService.isActive(player));
        assertFalse(fallCancelled(player));
    }

    /**
     * The reader's client, on a pillar 7 blocks above a stone floor and facing east, holds the forward and jump
     * keys until it has leapt off and landed, the server ticking beside it: the health the landing cost on the server.
     */
    private static float leap(ServerLevel level, ServerPlayer player, net.minecraft.client.player.LocalPlayer client) {
        // The server and client copies of the player start at the same spot on the pillar top,
        // since the client does the moving.
        player.m_6034_(0.5, 71, 0.5);
        client.m_7678_(0.5, 71, 0.5, -90, 0);
        // Health is read before the leap and the loss is returned, so 0 means the landing cost
        // nothing.
        float health = player.m_21223_();
        var keys = TestGame.client().f_91066_;
        TestGame.press(keys.f_92085_, true);
        TestGame.press(keys.f_92089_, true);
        // Landing is taken as on ground below 70, so standing on the pillar top at 71 does not
        // stop the loop; 60 ticks cap it if the player never lands.
        for (int tick = 0; tick < 60 && !(client.m_20096_() && client.m_20186_() < 70); tick++) {
            TestGame.clientTick();
            // Each client tick is followed by one server tick inside the client context, so the
            // server takes the movement in step.
            TestGame.withClient(() -> TestGame.tick(level, 1));
        }
        // The keys are released, so the next leap begins from unpressed keys.
        TestGame.press(keys.f_92085_, false);
        TestGame.press(keys.f_92089_, false);
        return health - player.m_21223_();
    }

    @Test
    void aClientsLeapOffAPillarLandsOnTheServerWhereTheTomeTakesTheFall() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Leaper");
        // The floor runs along z 0 from x -1 to 9, under the eastward path; the pillar fills y 64
        // to 70, seven blocks, with its top at 71, where leap sets the player.
        for (int x = -1; x <= 9; x++) level.m_7731_(new BlockPos(x, 63, 0), Blocks.f_50069_.m_49966_(), 3);
        for (int y = 64; y < 71; y++) level.m_7731_(new BlockPos(0, y, 0), Blocks.f_50069_.m_49966_(), 3);
        var client = TestGame.localPlayer("Leaper");

        assertEquals(0.0F, leap(level, player, client), "the tome takes the fall");
        // The same player leaps twice, and leap resets his position; only the second leap, after
        // the tag is set, may cost health.
        player.m_21205_().m_41784_().m_128379_(GuideBookPassiveToggleHandler.DISABLED_TAG, true);
        assertTrue(leap(level, player, client) > 0.0F, "with its passive off the landing hurts");
    }
}
