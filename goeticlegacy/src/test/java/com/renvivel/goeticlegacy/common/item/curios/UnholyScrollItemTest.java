/*
 * Exercises the unholy scroll curio on a test server. Using a held scroll opens a menu tied to
 * that exact stack and sends its NBT to the client. Cycle and cast packets, routed through a
 * loopback channel, move the deck selection and cast the selected focus. A spell cast earlier with
 * a Goety wand later turns into a luck bonus once the scroll is worn. Each test builds its own
 * player through TestGame, and the packet test must set the loopback sender before anything is
 * sent.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.common.unholyscroll.ScrollFocusDeckSync;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketCycleScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocusDeck;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollNbt;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class UnholyScrollItemTest {

    /**
     * Unwraps the scroll's item-handler capability as the focus bag handler, which gives access to
     * deck methods such as getSelectedSlot. orElseThrow fails the test at once if the capability
     * is absent.
     */
    private static UnholyScrollFocusBagItemHandler deck(ItemStack scroll) {
        return (UnholyScrollFocusBagItemHandler) scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow();
    }

    @Test
    void useOpensTheScrollMenuOnTheHeldStack() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Cantor");
        ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, scroll);

        // Calls the item's use directly rather than through a packet, so the menu is already open
        // when the next assertion runs.
        scroll.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);

        UnholyScrollMenu menu = assertInstanceOf(UnholyScrollMenu.class, player.f_36096_);
        // Identity, not equality: the menu must hold the very stack in the hand, so that its
        // validity check notices when the hand changes.
        assertTrue(menu.getScrollStack() == scroll && menu.m_6875_(player));
        assertNotNull(TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncScrollNbt.class));
        // Emptying the hand means the stack the menu refers to is no longer held, and the
        // following check relies on exactly that.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertFalse(menu.m_6875_(player), "the menu closes once the scroll is gone");
    }

    @Test
    void cycleKeyMovesTheSelectionAndCastKeyCastsTheSelectedFocus() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Caster");
        player.m_150110_().f_35937_ = true;
        ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        TestGame.equipCurio(player, "goeticlegacy_scroll", scroll);
        // Foci sit in slots 2 and 4 with slot 3 left empty. The first snapshot therefore selects
        // slot 2, and one step forward must skip slot 3 to land on 4.
        deck(scroll).setStackInSlot(2, new ItemStack(ModItems.METEOR_FOCUS.get()));
        deck(scroll).setStackInSlot(4, new ItemStack(ModItems.STARFALL_FOCUS.get()));
        // Runs packets sent to the server as this player within the same call. It has to be in
        // place before syncIfChanged and the cycle packets, or they reach no server player.
        SimpleChannel.setLoopbackSender(() -> player);
        // The snapshot records the selected slot, a source slot and a revision, and the cycle
        // packets below must echo the last two back.
        ScrollFocusDeckSync.syncIfChanged(player);
        PacketSyncScrollFocusDeck snapshot = TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncScrollFocusDeck.class);
        assertEquals(2, snapshot.selectedSlot());

        // Echoing the current snapshot's source slot and revision, a step of 1 moves the selection
        // from 2 to 4, past the empty slot.
        ModNetwork.INSTANCE.sendToServer(new PacketCycleScrollFocus(1, snapshot.sourceSlot(), snapshot.revision()));
        assertEquals(4, deck(scroll).getSelectedSlot());
        // A revision one lower stands for a client working from an older snapshot. The server
        // refuses it, so the selection stays at 4 instead of moving on.
        ModNetwork.INSTANCE.sendToServer(new PacketCycleScrollFocus(1, snapshot.sourceSlot(), snapshot.revision() - 1));
        assertEquals(4, deck(scroll).getSelectedSlot(), "a stale deck snapshot is refused");

        // Slot 4 is not the deck's first slot, so a cast that starts here shows that the
        // selection, not the position, picks the focus.
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(PacketUnholyScrollCast.ACTION_START));
        assertTrue(UnholyScrollCastTracker.isCasting(player), "the selected focus casts, wherever it sits in the deck");
    }

    @Test
    void castSpellsRecordedInHistoryGrantTheScrollItsBonusesWhenWorn() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Archivist");
        player.m_150110_().f_35937_ = true;
        ItemStack wand = new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get());
        // Puts the meteor focus into the wand's first focus slot, so the wand casts that spell.
        SoulUsingItemHandler.get(wand).setStackInSlot(0, new ItemStack(ModItems.METEOR_FOCUS.get()));
        player.m_21008_(InteractionHand.MAIN_HAND, wand);
        // Uses the wand through the real use-item packet handler, which is the path that records
        // the cast in history. The tick after it lets the cast complete.
        player.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
        TestGame.tick(level, 1);

        // The scroll is worn only after the cast, so any bonus must come from the recorded spell
        // and not from a cast made while wearing it. The tick lets the curio apply its modifier.
        TestGame.equipCurio(player, "goeticlegacy_scroll", new ItemStack(ModItems.UNHOLY_SCROLL.get()));
        TestGame.tick(level, 1);

        // Finds the luck modifier by the name "unholy_scroll_luck"; orElseThrow fails the test if
        // the scroll applied none.
        var luck = player.m_21051_(Attributes.f_22286_).m_22122_().stream()
                .filter(m -> m.m_22214_().equals("unholy_scroll_luck")).findFirst().orElseThrow();
        // One recorded spell should give getBonus(1). The next assertion stops this check from
        // passing trivially with a bonus of zero.
        assertEquals(UnholyScrollItem.getBonus(1), luck.m_22218_());
        assertTrue(UnholyScrollItem.getBonus(1) > 0);
    }
}
