/*
 * These tests check the Curios slot unlocks that the mod's consumables and pickups grant. consume
 * starts an item's use and, if the use is accepted, finishes it at once. slots reads the size of
 * one Curios slot type, and done checks an advancement. The tests cover the three nihil apples,
 * the lost book, Tears End with its timed slow and halving of health, scrolls picked up from the
 * ground or taken from a chest, and unlocks that survive a relog or a respawn.
 */
package com.renvivel.goeticlegacy.event.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketSlotConsumableProgress;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class CuriosSlotUnlockHandlerTest {

    /**
     * Starts the game once for the whole class, before any level is requested.
     */
    @BeforeAll
    static void start() {
        TestGame.start();
    }

    /**
     * Throws, and so fails the test, if the player has no Curios inventory or no handler for that
     * slot type.
     */
    private static int slots(ServerPlayer player, String type) {
        return CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler(type).orElseThrow().getSlots();
    }

    private static boolean done(ServerPlayer player, String advancement) {
        return player.m_8960_().m_135996_(player.f_8924_.m_129889_()
                .m_136041_(new net.minecraft.resources.ResourceLocation("goeticlegacy", advancement))).m_8193_();
    }

    /**
     * If the use is accepted, calls the item's finish step directly, so no use duration has to be
     * ticked out. The returned stack shows whether the item was used up.
     */
    private static ItemStack consume(ServerLevel level, ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        InteractionResult started = item.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        if (started.m_19077_()) {
            item.m_5922_(stack, level, player);
        }
        return stack;
    }

    @Test
    void eachNihilAppleOpensTheNextSlotUntilAllThreeAreOpen() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Apple");
        Item apple = ModItems.NIHIL_APPLE.get();

        // The first apple is used up and opens a second charm slot.
        assertTrue(consume(level, player, apple).m_41619_());
        assertEquals(2, slots(player, "charm"));
        // The progress packet's bit mask shows only the first apple reward, as 0b001.
        assertEquals(0b001, TestGame.lastSent(ModNetwork.INSTANCE, PacketSlotConsumableProgress.class).appleRewards());
        assertTrue(done(player, "nihil_apple_consumed"), "the first apple's advancement, from the shipped file");
        // The second apple opens a second ring slot, and the third opens the scroll slot.
        consume(level, player, apple);
        assertEquals(2, slots(player, "ring"));
        consume(level, player, apple);
        assertEquals(1, slots(player, "goeticlegacy_scroll"));
        assertTrue(done(player, "nihil_apple_complete"), "awarded with the third apple");

        ItemStack fourth = new ItemStack(apple);
        player.m_21008_(InteractionHand.MAIN_HAND, fourth);
        // With all three rewards taken, a fourth apple is refused, and its stack keeps its single
        // item.
        assertSame(InteractionResult.FAIL, apple.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        assertEquals(1, fourth.m_41613_());
    }

    @Test
    void theLostBookIsReadOnceForAScrollSlot() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Reader");
        Item book = ModItems.LOST_BOOK.get();

        assertTrue(consume(level, player, book).m_41619_());
        assertEquals(1, slots(player, "goeticlegacy_scroll"));
        // A second book is not consumed and opens no further scroll slot.
        ItemStack second = consume(level, player, book);
        assertEquals(1, second.m_41613_());
        assertEquals(1, slots(player, "goeticlegacy_scroll"));
    }

    @Test
    void tearsEndOpensAScrollSlotAndHalvesHealthWhenItsWindowRunsOut() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Weeper");
        // Fixes the game time so the Tears End window runs for a known number of ticks.
        TestGame.setGameTime(level, 500);

        assertTrue(consume(level, player, ModItems.TEARS_END.get()).m_41619_());
        assertEquals(1, slots(player, "goeticlegacy_scroll"));
        // During the window, the player's movement speed attribute is held at 0.01.
        assertEquals(0.01, player.m_21133_(Attributes.f_22279_), 1e-9);

        // After 127 ticks, health is untouched. The 128th tick ends the window, halving health
        // from 20 to 10 and restoring speed to 0.1.
        TestGame.tick(level, 127);
        assertEquals(20.0F, player.m_21223_());
        TestGame.tick(level, 1);
        assertEquals(10.0F, player.m_21223_());
        assertEquals(0.1, player.m_21133_(Attributes.f_22279_), 1e-9);

        ItemStack again = new ItemStack(ModItems.TEARS_END.get());
        player.m_21008_(InteractionHand.MAIN_HAND, again);
        // Tears End can be used only once, so a second one is refused.
        assertSame(InteractionResult.FAIL, again.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
    }

    @Test
    void aTearsEndWindowEndsWithThePlayersDeath() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Mourner");
        TestGame.setGameTime(level, 500);
        consume(level, player, ModItems.TEARS_END.get());

        // A hit of Float.MAX_VALUE kills the player before the window has run out.
        player.m_6469_(level.m_269111_().m_269425_(), Float.MAX_VALUE);
        assertEquals(0.1, player.m_21133_(Attributes.f_22279_), 1e-9, "the slow ends as the player dies");
    }

    @Test
    void pickingUpAScrollUnlocksItsSlotOnceAndTheUnlockIsRebuiltOnTheNextLogin() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Collector");
        // Drops two copies of the same scroll at the player's position.
        for (int scroll = 0; scroll < 2; scroll++) {
            level.m_7967_(new ItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    new ItemStack(ModItems.GALES_SCROLL.get())));
        }

        // One tick lets the player pick up both scrolls, but the same scroll opens only one scroll
        // slot and leaves the plain goeticlegacy slot type closed.
        TestGame.tick(level, 1);
        assertEquals(1, slots(player, "goeticlegacy_scroll"));
        assertEquals(0, slots(player, "goeticlegacy"));

        // A later session of the same player: the saved records come back, the slots are rebuilt from them.
        level.m_7654_().m_6846_().m_11286_(player);
        ServerPlayer back = TestGame.player(level, "Collector");
        assertEquals(1, slots(back, "goeticlegacy_scroll"));
    }

    @Test
    void aScrollTakenFromAChestOpensItsSlotWhenTheChestIsClosed() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Chest Looter");
        BlockPos pos = new BlockPos(1, 1, 0);
        level.m_7731_(pos, Blocks.CHEST.m_49966_(), 3);
        ((ChestBlockEntity) level.m_7702_(pos)).m_6836_(0, new ItemStack(ModItems.GALES_SCROLL.get()));

        TestGame.use(player, pos);
        // Quick-moving the chest's first slot into the inventory opens no slot yet.
        player.f_36096_.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(0, slots(player, "goeticlegacy_scroll"));
        // The slot unlock is applied only when the chest menu is closed.
        player.connection.handleContainerClose(new ServerboundContainerClosePacket(player.f_36096_.f_38840_));
        assertEquals(1, slots(player, "goeticlegacy_scroll"));
    }

    @Test
    void aRespawnedPlayerKeepsTheSlotsOfItsConsumables() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Phoenix");
        consume(level, player, ModItems.LOST_BOOK.get());
        consume(level, player, ModItems.NIHIL_APPLE.get());

        ServerPlayer respawned = TestGame.killAndRespawn(player);
        assertEquals(1, slots(respawned, "goeticlegacy_scroll"));
        assertEquals(2, slots(respawned, "charm"));
        // This player never used Tears End, so its flag stays false after the respawn.
        assertFalse(com.renvivel.goeticlegacy.event.common.CuriosSlotUnlockHandler.hasUsedTearsEnd(respawned));
    }

    @Test
    void aRespawnedPlayerKeepsTheSlotThatAPickedUpCubeOpened() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Lazarus");
        level.m_7967_(new ItemEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                new ItemStack(ModItems.NIGHT_CUBE.get())));
        // One tick lets the player pick up the cube, which opens the goeticlegacy slot.
        TestGame.tick(level, 1);
        assertEquals(1, slots(player, "goeticlegacy"));

        ServerPlayer respawned = TestGame.killAndRespawn(player);
        assertEquals(1, slots(respawned, "goeticlegacy"));
    }
}
