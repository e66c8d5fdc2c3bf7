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
        player.m_6034_(0.5, 64, 0.5);
        player.m_9236_().m_7731_(new BlockPos(0, 51, 0), Blocks.f_50069_.m_49966_(), 3);
        TestGame.fall(player, 13.0);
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
        level.m_7731_(player.m_20183_(), Blocks.f_50016_.m_49966_(), 3);
        player.m_6075_();

        assertSame(InteractionResult.CONSUME, use(level, player));
        assertTrue(WindFlightService.isActive(player));
        assertEquals(100, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightState.class).remainingTicks());
        assertTrue(player.m_36335_().m_41519_(ModItems.WIND_BOOK.get()));
        assertTrue(fallCancelled(player));
    }

    @Test
    void theFlightEndsWhenItsLeaseRunsOut() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Lease");
        use(level, player);

        TestGame.tick(level, 99);
        assertTrue(WindFlightService.isActive(player));
        TestGame.tick(level, 1);
        assertFalse(WindFlightService.isActive(player));
        assertEquals(0, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightState.class).remainingTicks());
    }

    @Test
    void mountingEndsTheFlightAtOnce() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Rider");
        use(level, player);
        ArmorStand seat = new ArmorStand(level, 0.5, 1, 0.5);
        level.m_7967_(seat);

        assertTrue(player.m_7998_(seat, true));
        assertEquals(0, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightState.class).remainingTicks());
        player.m_8127_();
        assertFalse(WindFlightService.isActive(player), "no flight left after getting off");
    }

    @Test
    void aSecondFlightWaitsForTheCooldownEvenWhenTheItemCooldownIsGone() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Again");
        use(level, player);
        TestGame.tick(level, 100);
        for (int i = 0; i < 200; i++) {
            player.m_36335_().m_41518_();
        }

        TestGame.setGameTime(level, 1199);
        assertSame(InteractionResult.FAIL, use(level, player));
        TestGame.setGameTime(level, 1200);
        assertSame(InteractionResult.CONSUME, use(level, player));
    }

    @Test
    void aTomeWithItsPassiveSwitchedOffNeitherFliesNorBreaksFalls() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = reader(level, "Muted");
        player.m_21205_().m_41784_().m_128379_(GuideBookPassiveToggleHandler.DISABLED_TAG, true);

        assertSame(InteractionResult.FAIL, use(level, player));
        assertFalse(WindFlightService.isActive(player));
        assertFalse(fallCancelled(player));
    }
}
