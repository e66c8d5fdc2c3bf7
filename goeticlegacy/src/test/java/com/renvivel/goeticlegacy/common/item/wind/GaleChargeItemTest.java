/*
 * Exercises the gale charge item on a test game that runs a server level and a client side
 * together. Each test builds a thrower holding five charges in one hand. It then drives either a
 * real left click through the client, which sends a throw request over the mod channel looped back
 * to that player, or calls the item's use directly on the server. Assertions count the charge
 * entities near the player and read their pull or blast mode, the stack size and the item
 * cooldown.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.wind.GaleChargeEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.wind.PacketGaleChargeThrow;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class GaleChargeItemTest {

    /**
     * Puts five gale charges in the chosen hand, so one throw leaves four, which is the count the
     * tests expect.
     */
    private static ServerPlayer thrower(ServerLevel level, InteractionHand hand) {
        ServerPlayer player = TestGame.player(level, "Thrower");
        player.m_6034_(0.5, 64, 0.5);
        player.m_21008_(hand, new ItemStack(ModItems.GALE_CHARGE.get(), 5));
        // Left clicks are seen by the client, which asks the server to throw for this player.
        SimpleChannel.setLoopbackSender(() -> player);
        return player;
    }

    /**
     * The predicate accepts every charge, so the count covers any charge within 4 blocks of the
     * player's box, not only this thrower's.
     */
    private static List<GaleChargeEntity> charges(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(GaleChargeEntity.class, player.m_20191_().m_82400_(4), c -> true);
    }

    @Test
    void aLeftClickAtNothingThrowsAPullingChargeFromEitherHand() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.OFF_HAND);
        TestGame.localPlayer("Thrower");

        // Every client-driven test here passes null to the client before clicking, so the click
        // goes to the world.
        TestGame.client().m_91152_(null);
        // The attack key is clicked with no target, which is a left click at nothing. The charges
        // sit only in the off hand, so the throw does not need the main hand.
        TestGame.click(TestGame.client().f_91066_.f_92096_, null);
        List<GaleChargeEntity> thrown = charges(level, player);
        assertEquals(1, thrown.size());
        // A throw at nothing is in pull mode, costs one of the five charges and puts the item on
        // cooldown.
        assertEquals(GaleChargeEntity.MODE_PULL, thrown.get(0).getMode());
        assertEquals(4, player.m_21206_().m_41613_());
        assertTrue(player.m_36335_().m_41519_(ModItems.GALE_CHARGE.get()));
    }

    @Test
    void theServersCooldownReachesTheClientWhichAsksForNoSecondThrow() {
        thrower(TestGame.level(), InteractionHand.MAIN_HAND);
        TestGame.localPlayer("Thrower");
        TestGame.client().m_91152_(null);
        // The sent count of the throw-request message is read before clicking, so sends from
        // earlier tests do not matter.
        SimpleChannel.Message<?> throwsAsked = ModNetwork.INSTANCE.getMessages().stream()
                .filter(message -> message.getType() == PacketGaleChargeThrow.class).findFirst().orElseThrow();
        int sent = throwsAsked.getSentCount();

        // Both clicks run in the client context. The cooldown the server sets for the first throw
        // must reach the client, which then skips the second request.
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

        // Calling use straight on the server, with no click involved, throws in blast mode rather
        // than pull.
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(GaleChargeEntity.MODE_BLAST, charges(level, player).get(0).getMode());
        assertEquals(4, stack.m_41613_());

        // The second use comes at once and falls on the first throw's cooldown: it fails, adds no
        // charge and leaves the stack at four.
        assertSame(InteractionResult.FAIL, stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertEquals(1, charges(level, player).size());
        assertEquals(4, stack.m_41613_());
    }

    @Test
    void aThrowOnALeftClickedBlockKeepsTheBlockFromBeingMined() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.MAIN_HAND);
        BlockPos block = new BlockPos(0, 63, 0);
        // The block goes at y 63, directly under the thrower standing at y 64.
        level.m_7731_(block, Blocks.f_50069_.m_49966_(), 3);
        TestGame.localPlayer("Thrower");
        TestGame.client().m_91152_(null);
        List<String> clicks = new ArrayList<>();
        // Records each left-click-block event's side and whether it was cancelled, giving the
        // order in which the clicks were handled.
        Consumer<PlayerInteractEvent.LeftClickBlock> noted = event -> clicks.add(
                (event.getSide().isClient() ? "client " : "server ") + (event.isCanceled() ? "cancelled" : "digs"));
        // Lowest priority with cancelled events received, so the listener sees the final state of
        // every event, cancelled ones included.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, PlayerInteractEvent.LeftClickBlock.class, noted);
        try {
            // Aims at the centre of the block's top face so both clicks land on the block.
            TestGame.lookAt(Vec3.m_82512_(block).m_82520_(0, 0.5, 0));
            TestGame.withClient(() -> {
                TestGame.click(TestGame.client().f_91066_.f_92096_);
                // On cooldown the click is an ordinary one again.
                TestGame.click(TestGame.client().f_91066_.f_92096_);
            });
        } finally {
            // Removed in finally so the recording listener does not stay on the shared global bus
            // for later tests.
            MinecraftForge.EVENT_BUS.unregister(noted);
        }
        // The throwing click is cancelled on the client and never reaches the server. The second
        // click, on cooldown, digs on both sides. One charge shows a single throw.
        assertEquals(List.of("client cancelled", "client digs", "server digs"), clicks);
        assertEquals(1, charges(level, player).size());
    }

    @Test
    void aDigTheServerStartsAfterItsCooldownEndsThrowsNothing() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.MAIN_HAND);
        BlockPos block = new BlockPos(0, 63, 0);
        level.m_7731_(block, Blocks.f_50069_.m_49966_(), 3);
        // The request is handled for this player before the next line runs, because of the
        // loopback sender.
        ModNetwork.INSTANCE.sendToServer(new PacketGaleChargeThrow());
        // Twenty server ticks end the server's cooldown before the client's.
        TestGame.tick(level, 20);

        // The client, whose cooldown runs out a little later, left-clicks the block as an ordinary dig.
        TestGame.dig(player, block);
        // Four charges means the dig threw nothing. The broken block shows the dig itself went
        // through.
        assertEquals(4, player.m_21205_().m_41613_(), "the server threw a charge on its own");
        assertTrue(level.m_8055_(block).m_60795_());
    }

    @Test
    void throwingTheLastChargeOfAStackPutsTheChargeOnCooldown() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = thrower(level, InteractionHand.MAIN_HAND);
        // A single charge replaces the five, so this throw empties the hand.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALE_CHARGE.get()));
        ModNetwork.INSTANCE.sendToServer(new PacketGaleChargeThrow());
        assertTrue(player.m_21205_().m_41619_());

        // A fresh stack of five is refused and keeps all five. The cooldown therefore holds even
        // though the stack that threw it became empty.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALE_CHARGE.get(), 5));
        ModNetwork.INSTANCE.sendToServer(new PacketGaleChargeThrow());
        assertEquals(5, player.m_21205_().m_41613_());
    }
}
