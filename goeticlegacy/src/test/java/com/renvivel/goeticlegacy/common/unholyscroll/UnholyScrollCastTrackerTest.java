/*
 * Drives the unholy scroll cast tracker the way a client would. castWith equips the scroll, puts a
 * focus into bag slot 0, sets the player's souls and sends a start packet through the loopback
 * channel as that player. Server ticks then advance the cast. The tests check when the cast ends,
 * whether souls are charged and whether the spell history gains an entry.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** A cast held on the scroll's R key: it runs on server ticks, pays its souls at the end and is written to history. */
class UnholyScrollCastTrackerTest {
    /**
     * JUnit builds a new instance for each test method, so every case gets its own level, player
     * and scroll.
     */
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Channeler");
    private final ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());

    private void castWith(Item focus, int souls) {
        // The focus goes into bag slot 0; the third test later empties that same slot to end a
        // cast.
        TestGame.equipCurio(player, "goeticlegacy_scroll", scroll);
        ((UnholyScrollFocusBagItemHandler) scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow())
                .setStackInSlot(0, new ItemStack(focus));
        // Soul energy is switched on and set before the packet is sent, because a start with too
        // few souls is refused: the last test tries 200 against a cost of 256.
        SEHelper.setSEActive(player, true);
        SEHelper.setSESouls(player, souls);
        // Makes the server handle the packet below as sent by this player. The sender stays set
        // for later packets in the same test.
        SimpleChannel.setLoopbackSender(() -> player);
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(PacketUnholyScrollCast.ACTION_START));
    }

    private void serverTicks(int ticks) {
        TestGame.tick(level, ticks);
    }

    @Test
    void aCastThatRunsItsCourseIsPaidForAndRecorded() {
        castWith(ModItems.CRYSTALLIZATION_FOCUS.get(), 1000);
        assertTrue(UnholyScrollCastTracker.isCasting(player));
        // The crystallization focus runs for 40 ticks, matching CastDuration below. Souls are
        // taken only when the cast completes: 1000 - 256 = 744.
        serverTicks(40);

        assertFalse(UnholyScrollCastTracker.isCasting(player), "done after its cast duration");
        assertEquals(1000 - 256, SEHelper.getSESouls(player));
        assertEquals(1, UnholyScrollPlayerData.getSpellHistory(player).size());
        CompoundTag entry = UnholyScrollPlayerData.getSpellHistory(player).m_128728_(0);
        assertEquals(256, entry.m_128451_("SoulCost"));
        assertEquals(40, entry.m_128451_("CastDuration"));
    }

    @Test
    void releasingEarlyCostsAndRecordsNothing() {
        castWith(ModItems.CRYSTALLIZATION_FOCUS.get(), 1000);
        // After 4 of the 40 ticks the cast is still running. ACTION_STOP then ends it, leaving
        // souls at 1000 and no history entry.
        serverTicks(4);
        assertTrue(UnholyScrollCastTracker.isCasting(player));
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(PacketUnholyScrollCast.ACTION_STOP));

        assertFalse(UnholyScrollCastTracker.isCasting(player));
        assertEquals(1000, SEHelper.getSESouls(player));
        assertEquals(0, UnholyScrollPlayerData.getSpellHistory(player).size());
    }

    @Test
    void aCastEndsUnpaidWhenTheSoulsRunShortOrTheFocusIsTakenOut() {
        castWith(ModItems.CRYSTALLIZATION_FOCUS.get(), 1000);
        serverTicks(3);
        assertTrue(UnholyScrollCastTracker.isCasting(player));
        // Dropping souls to 100, below the 256 cost, ends the cast on the next tick without any
        // charge, so the balance stays at 100.
        SEHelper.setSESouls(player, 100);
        serverTicks(1);
        assertFalse(UnholyScrollCastTracker.isCasting(player), "souls ran short");
        assertEquals(100, SEHelper.getSESouls(player));

        // A second cast on the same player and scroll; castWith equips the scroll again and
        // refills slot 0 before sending start.
        castWith(ModItems.CRYSTALLIZATION_FOCUS.get(), 1000);
        assertTrue(UnholyScrollCastTracker.isCasting(player));
        ((UnholyScrollFocusBagItemHandler) scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow())
                .setStackInSlot(0, ItemStack.f_41583_);
        serverTicks(1);
        assertFalse(UnholyScrollCastTracker.isCasting(player), "focus taken out");
        assertEquals(1000, SEHelper.getSESouls(player));
        // Neither interrupted cast wrote to the history.
        assertEquals(0, UnholyScrollPlayerData.getSpellHistory(player).size());
    }

    @Test
    void aCastCannotStartWithoutTheSouls() {
        // 200 souls is below the 256 cost, so the start is refused outright.
        castWith(ModItems.CRYSTALLIZATION_FOCUS.get(), 200);
        assertFalse(UnholyScrollCastTracker.isCasting(player));
    }
}
