/*
 * Checks the two rules a projection's inventory follows. An item handler wrapped in ReadOnlyItems
 * hands out marked copies and refuses every write. blocksClick vetoes menu clicks that could move
 * a marked copy. Each test builds a real player through TestGame and calls the policy directly,
 * with no mixin in between.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** The rules the projection mixins hand to (getCapability wraps in ReadOnlyItems; menu clicks ask blocksClick). */
class ProjectionInventoryPolicyTest {
    @Test
    void aProjectionsItemsReadAsMarkedCopiesAndCannotBeTakenOrReplaced() {
        ServerPlayer projection = TestGame.player(TestGame.level(), "Projection Items");
        ItemStackHandler live = new ItemStackHandler(2);
        live.setStackInSlot(0, new ItemStack(Items.f_42383_));
        ProjectionInventoryPolicy.ReadOnlyItems view = new ProjectionInventoryPolicy.ReadOnlyItems(projection, live);

        // The read must come back as a marked copy, and changing that copy must not reach the live
        // slot, which keeps its count of 1.
        ItemStack read = view.getStackInSlot(0);
        assertTrue(ProjectionInventoryPolicy.isCopy(read));
        read.m_41764_(0);
        assertEquals(1, live.getStackInSlot(0).m_41613_());

        ItemStack offered = new ItemStack(Items.f_42413_);
        // Insert refuses by handing back the very same offered stack, extract yields an empty
        // stack, and setting an empty stack leaves the live slot filled.
        assertSame(offered, view.insertItem(1, offered, false));
        assertTrue(view.extractItem(0, 1, false).m_41619_());
        view.setStackInSlot(0, ItemStack.f_41583_);
        assertFalse(live.getStackInSlot(0).m_41619_());
    }

    @Test
    void aCopyInAMenuBlocksClicksThatCouldMoveItButNotOthers() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Projection Menu");
        ItemStack copy = new ItemStack(Items.f_42383_);
        ProjectionInventoryPolicy.mark(copy);
        player.m_150109_().m_6836_(0, copy);
        // The menu is built after the copy is placed, so its hotbar slot already shows the copy.
        InventoryMenu menu = new InventoryMenu(player.m_150109_(), false, player);
        // Menu slot 10 is the empty inventory slot 10; slot 36 is hotbar slot 0, holding the copy.
        assertFalse(ProjectionInventoryPolicy.blocksClick(menu, 10, 0, ClickType.PICKUP, player));
        assertTrue(ProjectionInventoryPolicy.blocksClick(menu, 36, 0, ClickType.PICKUP, player));
        // SWAP with button 0 exchanges the clicked slot with hotbar slot 0, so even a click on an
        // empty slot is blocked; PICKUP_ALL could gather the copy onto the cursor.
        assertTrue(ProjectionInventoryPolicy.blocksClick(menu, 10, 0, ClickType.SWAP, player));
        assertTrue(ProjectionInventoryPolicy.blocksClick(menu, 10, 0, ClickType.PICKUP_ALL, player));

        // Outside the player's own inventory a copy blocks every click; so does one on the cursor.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // With the hotbar emptied just before, the only copy now sits in menu slot 1, outside the
        // player inventory rows.
        menu.m_38853_(1).m_5852_(copy);
        assertTrue(ProjectionInventoryPolicy.blocksClick(menu, 10, 0, ClickType.PICKUP, player));
        menu.m_38853_(1).m_5852_(ItemStack.f_41583_);
        menu.m_142503_(copy);
        // -999 is the vanilla index for a click outside the window, so here only the copy on the
        // cursor can cause the block.
        assertTrue(ProjectionInventoryPolicy.blocksClick(menu, -999, 0, ClickType.PICKUP, player));
    }
}
