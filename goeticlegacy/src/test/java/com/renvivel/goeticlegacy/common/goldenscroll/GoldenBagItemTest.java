/*
 * Tests a golden bag built by GoldenBagItem.pack from a list of reward stacks. A plain m_7203_
 * call on the bag leaves a GoldenBagMenu open. A second call with m_20260_(true) set drops both
 * stacks in full into the level as item entities and empties the hand. A bag whose only stack is
 * quick-moved out is gone once its menu closes. A click on the page arrow in the client screen
 * moves both the server and the client menu to page 1.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class GoldenBagItemTest {

    /**
     * Insists the rewards fit in exactly one bag, so each test can treat the returned stack as the
     * whole reward. TestGame.start runs before pack so the game is set up when the bag is built.
     */
    private static ItemStack bagOf(ItemStack... rewards) {
        TestGame.start();
        List<ItemStack> bags = GoldenBagItem.pack(List.of(rewards), UUID.randomUUID());
        assertEquals(1, bags.size());
        return bags.get(0);
    }

    @Test
    void useOpensTheBagAndSneakingUseDumpsEverythingAndEmptiesTheHand() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Heir");
        ItemStack bag = bagOf(new ItemStack(Items.f_42415_, 100), new ItemStack(Items.f_42413_, 5));
        player.m_21008_(InteractionHand.MAIN_HAND, bag);

        bag.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertInstanceOf(GoldenBagMenu.class, player.f_36096_);

        // Closing the menu opened above resets player.f_36096_, so the second call starts from the
        // same state as the first and differs only in m_20260_(true).
        player.m_6915_();
        player.m_20260_(true);
        bag.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // Counts are summed over every item entity in the level, so the check holds however the
        // dump splits the stack of 100. Exactly 100 diamonds and 5 coal must come back.
        int diamonds = 0, coal = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ItemEntity item) {
                if (item.m_32055_().m_41720_() == Items.f_42415_) diamonds += item.m_32055_().m_41613_();
                if (item.m_32055_().m_41720_() == Items.f_42413_) coal += item.m_32055_().m_41613_();
            }
        }
        assertEquals(100, diamonds);
        assertEquals(5, coal);
        assertTrue(player.m_21205_().m_41619_());
    }

    @Test
    void aBagEmptiedInItsMenuIsGoneOnceClosed() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Emptier");
        ItemStack bag = bagOf(new ItemStack(Items.f_42413_, 5));
        player.m_21008_(InteractionHand.MAIN_HAND, bag);
        bag.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);

        // Quick-moving slot 0, the bag's only stack, sends the 5 coal into the player's inventory
        // and leaves the bag holding nothing before the menu closes.
        player.f_36096_.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
        player.m_6915_();
        assertTrue(player.m_21205_().m_41619_(), "the empty bag is removed when its menu closes");
        assertEquals(5, player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(Items.f_42413_))
                .mapToInt(ItemStack::m_41613_).sum());
    }

    @Test
    void theNextPageArrowClickedInTheBagsScreenTurnsThePageOnTheServer() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        var local = TestGame.localPlayer("Pager");
        ServerPlayer player = TestGame.player(level, "Pager");
        minecraft.m_91152_(null);
        // 4000 diamonds make the bag's contents span two pages, as the pageCount assertion below
        // requires.
        ItemStack bag = bagOf(new ItemStack(Items.f_42415_, 4000));
        player.m_21008_(InteractionHand.MAIN_HAND, bag);
        // The client player holds its own copy of the bag, matching the server player, because the
        // key press below is handled by the client first.
        local.m_21008_(InteractionHand.MAIN_HAND, bag.m_41777_());
        TestGame.lookAt(null);
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.withClient(TestGame::clientTick);
        TestGame.press(minecraft.f_91066_.f_92095_, false);
        GoldenBagMenu menu = assertInstanceOf(GoldenBagMenu.class, player.f_36096_);
        var screen = assertInstanceOf(com.renvivel.goeticlegacy.client.gui.GoldenBagScreen.class, minecraft.f_91080_);
        assertEquals(2, menu.pageCount());

        // The mouse over the next-page arrow, a frame, and a left click there.
        var window = minecraft.m_91268_();
        // The arrow's GUI point (gui left + 97 + 6, gui top + 125 + 7) is scaled by m_85443_ over
        // m_85445_, and by m_85444_ over m_85446_ for y. With a ratio of 2, a GUI x of 150 becomes
        // a mouse x of 300.
        minecraft.f_91067_.xpos = (screen.getGuiLeft() + 97 + 6) * (double) window.m_85443_() / window.m_85445_();
        minecraft.f_91067_.ypos = (screen.getGuiTop() + 125 + 7) * (double) window.m_85444_() / window.m_85446_();
        TestGame.renderLevel(0.0F);
        TestGame.withClient(() -> {
            TestGame.press(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.m_84895_(0), true);
            TestGame.press(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.m_84895_(0), false);
        });
        // Pages count from 0, so page 1 is the second of the two pages.
        assertEquals(1, menu.page(), "the server's bag turned to its second page");
        assertEquals(1, screen.m_6262_().page(), "and the client's with it");
        TestGame.withClient(screen::m_7379_);
    }
}
