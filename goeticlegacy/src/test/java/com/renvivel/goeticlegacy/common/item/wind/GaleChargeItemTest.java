package com.renvivel.goeticlegacy.common.item.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.wind.GaleChargeEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.wind.PacketGaleChargeThrow;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class GaleChargeItemTest {

    private static ServerPlayer thrower(ServerLevel level, InteractionHand hand) {
        ServerPlayer player = TestGame.player(level, "Thrower");
        player.m_6034_(0.5, 64, 0.5);
        player.m_21008_(hand, new ItemStack(ModItems.GALE_CHARGE.get(), 5));
        // Left clicks are seen by the client, which asks the server to throw for this player.
        SimpleChannel.setLoopbackSender(() -> player);
        return player;
    }

    private static List<GaleChargeEntity> charges(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(GaleChargeEntity.class, player.m_20191_().m_82400_(4), c -> true);
    }

    @Test
    void aLeftClickAtNothingThrowsAPullingChargeFromEitherHand() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.OFF_HAND);
        TestGame.localPlayer("Thrower");

        TestGame.client().m_91152_(null);
        TestGame.click(TestGame.client().f_91066_.f_92096_, null);
        List<GaleChargeEntity> thrown = charges(level, player);
        assertEquals(1, thrown.size());
        assertEquals(GaleChargeEntity.MODE_PULL, thrown.get(0).getMode());
        assertEquals(4, player.m_21206_().m_41613_());
        assertTrue(player.m_36335_().m_41519_(ModItems.GALE_CHARGE.get()));
    }

    @Test
    void theServersCooldownReachesTheClientWhichAsksForNoSecondThrow() {
        thrower(TestGame.level(), InteractionHand.MAIN_HAND);
        TestGame.localPlayer("Thrower");
        TestGame.client().m_91152_(null);
        SimpleChannel.Message<?> throwsAsked = ModNetwork.INSTANCE.getMessages().stream()
                .filter(message -> message.getType() == PacketGaleChargeThrow.class).findFirst().orElseThrow();
        int sent = throwsAsked.getSentCount();

        TestGame.withClient(() -> {
            TestGame.click(TestGame.client().f_91066_.f_92096_, null);
            TestGame.click(TestGame.client().f_91066_.f_92096_, null);
        });
        assertEquals(sent + 1, throwsAsked.getSentCount());
    }

    @Test
    void useThrowsABlastingChargeAndTheCooldownStopsTheNextThrow() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.MAIN_HAND);
        ItemStack stack = player.m_21205_();

        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(GaleChargeEntity.MODE_BLAST, charges(level, player).get(0).getMode());
        assertEquals(4, stack.m_41613_());

        assertSame(InteractionResult.FAIL, stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertEquals(1, charges(level, player).size());
        assertEquals(4, stack.m_41613_());
    }

    @Test
    void aThrowOnALeftClickedBlockKeepsTheBlockFromBeingMined() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.MAIN_HAND);

        PlayerInteractEvent.LeftClickBlock first = new PlayerInteractEvent.LeftClickBlock(player, BlockPos.f_121853_,
                Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
        MinecraftForge.EVENT_BUS.post(first);
        assertTrue(first.isCanceled());

        // On cooldown the click is an ordinary one again.
        PlayerInteractEvent.LeftClickBlock second = new PlayerInteractEvent.LeftClickBlock(player, BlockPos.f_121853_,
                Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
        MinecraftForge.EVENT_BUS.post(second);
        assertFalse(second.isCanceled());
    }
}
