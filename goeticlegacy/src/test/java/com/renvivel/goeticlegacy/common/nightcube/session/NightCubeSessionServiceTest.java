/*
 * Drives the cube screen's server session through the mod's network channel in loopback, so
 * packets sent to the server are handled as if they came from the test player. Setup unlocks two
 * entries, unlocks cube slots 0 to 5 and right-clicks the held cube, which sends an open packet
 * carrying the session id and starting revision. Each action packet then carries that session id,
 * a rising request id and the last revision, and send keeps the revision in step after every
 * success. The tests cover equip rules, toggle and clear, paging, stale or replayed requests,
 * closing, and cubes changed or moved outside the session; error codes 4, 5, 8 and 9 separate the
 * refusals.
 */
package com.renvivel.goeticlegacy.common.nightcube.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService.Action;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionAction;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionClose;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionOpen;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionResult;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cube screen's server side: a right-click opens a session, the screen's actions come as packets. */
class NightCubeSessionServiceTest {
    /**
     * Entry ids as strings; only SCULK and BRIAR are unlocked for the player in setup, and
     * NAMELESS stays locked.
     */
    private static final String SCULK = "goeticlegacy:sculk_heart";
    private static final String BRIAR = "goeticlegacy:briar_scroll";
    private static final String NAMELESS = "goeticlegacy:nameless_scroll";

    private ServerLevel level;
    private ServerPlayer player;
    private ItemStack cube;
    private PacketNightCubeSessionOpen open;
    /**
     * Revision last confirmed by the server; an action sent with an older value is refused as
     * stale.
     */
    private int revision;
    /**
     * Request ids only grow through ++request, since the server refuses a request id older than
     * one it has already seen.
     */
    private long request;

    @BeforeEach
    void openTheCube() {
        level = NightCubeServer.start();
        player = NightCubeServer.join(level, "Keeper");
        NightCubeEntryService.unlock(player, new ResourceLocation(SCULK));
        NightCubeEntryService.unlock(player, new ResourceLocation(BRIAR));
        cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        // Slots 0 to 5 are two pages of three out of the nine-slot capacity, so page 2 and slot 6
        // stay locked.
        for (int slot = 0; slot < 6; slot++) {
            handler.unlockSlot(slot);
        }
        NightCubeItem.saveHandler(cube, handler);
        player.m_21008_(InteractionHand.MAIN_HAND, cube);
        // Loopback makes sendToServer deliver as this player, so the server handlers run inside
        // the test.
        SimpleChannel.setLoopbackSender(() -> player);

        // Using the held cube opens the session; the open packet is the last one of its type the
        // channel sent.
        cube.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        open = TestGame.lastSent(ModNetwork.INSTANCE, PacketNightCubeSessionOpen.class);
        revision = open.revision();
    }

    private PacketNightCubeSessionResult act(Action action, int slot, int value, String entry) {
        // Source slot -1 and an empty stack mean no stack comes from outside the cube; the tests
        // that pass other values expect them to be refused.
        return send(new PacketNightCubeSessionAction(open.sessionId(), ++request, revision, action, slot, -1, value,
                ItemStack.f_41583_, entry));
    }

    private PacketNightCubeSessionResult send(PacketNightCubeSessionAction action) {
        ModNetwork.INSTANCE.sendToServer(action);
        PacketNightCubeSessionResult result = TestGame.lastSent(ModNetwork.INSTANCE, PacketNightCubeSessionResult.class);
        // Results are matched by request id, so a result left over from an earlier action cannot
        // be mistaken for this one.
        assertEquals(action.requestId(), result.requestId(), "the answer to this request");
        // Only a successful action moves the revision forward; a refusal leaves it, so the next
        // action is still current.
        if (result.success()) {
            revision = result.revision();
        }
        return result;
    }

    private String entryAt(int slot) {
        return NightCubeItem.getHandler(cube).getEntryId(slot);
    }

    @Test
    void rightClickOpensTheSessionAndEquipPutsTheEntryOnTheCube() {
        assertFalse(open.curio());
        // Capacity is 9 while only slots 0 to 5 are effective, which the paging and slot 6
        // refusals rely on.
        assertEquals(9, open.capacity());
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, open.effective());
        assertTrue(List.of(open.availableEntries()).containsAll(List.of(SCULK, BRIAR)));

        PacketNightCubeSessionResult result = act(Action.EQUIP, 0, 0, SCULK);

        assertTrue(result.success());
        assertEquals(SCULK, entryAt(0));
        // The result also carries the equipped entries, so the screen can update without reading
        // the cube.
        assertEquals(SCULK, result.equippedEntries()[0]);
    }

    @Test
    void theMenuKeyOpensTheWornCube() {
        // A copy goes into the curio slot and the hand is emptied, so the only cube the menu key
        // can find is the worn one.
        ItemStack worn = cube.m_41777_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        NightCubeServer.wear(player, "goeticlegacy", worn);

        ModNetwork.INSTANCE.sendToServer(new PacketOpenNightCubeMenu());
        open = TestGame.lastSent(ModNetwork.INSTANCE, PacketNightCubeSessionOpen.class);
        // The revision is reset from the new session's open packet, since actions must name this
        // session's revision.
        revision = open.revision();

        assertTrue(open.curio());
        assertTrue(act(Action.EQUIP, 1, 0, BRIAR).success());
        assertEquals(BRIAR, NightCubeItem.getHandler(worn).getEntryId(1));
    }

    @Test
    void equipIsRefusedForTheWrongSlotTypeALockedEntryOrSlotAndASecondCopy() {
        // Slot 0 takes the heart and slot 1 a scroll; code 5 means a mismatched slot type.
        assertEquals(5, act(Action.EQUIP, 1, 0, SCULK).errorCode(), "spellstone into a scroll slot");
        assertEquals(8, act(Action.EQUIP, 1, 0, NAMELESS).errorCode(), "entry the player has not unlocked");
        assertEquals(8, act(Action.EQUIP, 6, 0, SCULK).errorCode(), "slot that is not unlocked");
        assertTrue(act(Action.EQUIP, 0, 0, SCULK).success());
        // Code 4 is the duplicate-entry refusal, distinct from the general 8.
        assertEquals(4, act(Action.EQUIP, 3, 0, SCULK).errorCode(), "same entry in a second slot");
        assertNull(entryAt(3));
        // Re-equipping into the slot that already holds the entry is not a duplicate.
        assertTrue(act(Action.EQUIP, 0, 0, SCULK).success(), "again into the slot that holds it");
    }

    @Test
    void toggleCyclesTheDisabledStateAndClearEmptiesTheSlot() {
        assertTrue(act(Action.EQUIP, 1, 0, BRIAR).success());

        // The first toggle disables the entry; the second clears the disabled state entirely,
        // leaving no disabled feature.
        assertTrue(act(Action.TOGGLE, 1, 0, "").success());
        assertTrue(NightCubeItem.getHandler(cube).isEntryDisabled(1));
        assertTrue(act(Action.TOGGLE, 1, 0, "").success());
        assertNull(NightCubeItem.getHandler(cube).getEntryDisabledFeature(1));

        assertTrue(act(Action.CLEAR, 1, 0, "").success());
        assertNull(entryAt(1));
        // Clear and toggle need an entry in the slot, and both refuse with 8 once it is empty.
        assertEquals(8, act(Action.CLEAR, 1, 0, "").errorCode(), "nothing left to clear");
        assertEquals(8, act(Action.TOGGLE, 1, 0, "").errorCode(), "nothing left to toggle");
    }

    @Test
    void pageMustBeAnUnlockedPage() {
        // Pages count from 0 in threes: page 1 is slots 3 to 5, all unlocked in setup.
        PacketNightCubeSessionResult second = act(Action.PAGE, 0, 1, "");
        assertTrue(second.success());
        assertEquals(1, second.page());
        assertEquals(8, act(Action.PAGE, 0, 2, "").errorCode(), "slots 6-8 are locked");
        assertEquals(8, act(Action.PAGE, 0, -1, "").errorCode());
    }

    @Test
    void staleRevisionsReplaysAndForeignStacksAreRefused() {
        int current = revision;
        // An older revision is refused and nothing is applied.
        revision = current - 1;
        assertEquals(8, act(Action.EQUIP, 0, 0, SCULK).errorCode(), "stale revision");
        assertNull(entryAt(0));
        revision = current;

        PacketNightCubeSessionAction equip = new PacketNightCubeSessionAction(open.sessionId(), ++request, revision,
                Action.EQUIP, 0, -1, 0, ItemStack.f_41583_, SCULK);
        PacketNightCubeSessionResult first = send(equip);
        assertTrue(first.success());
        // The same packet with the same request id is answered from the cache, with the same
        // revision, and the equip is not applied twice.
        PacketNightCubeSessionResult repeated = send(equip);
        assertEquals(first.requestId(), repeated.requestId());
        assertEquals(first.revision(), repeated.revision());
        assertTrue(repeated.success(), "a repeated request id gets the cached answer");
        // A request id one below the last is refused with 9, kept apart from 8; this constructor
        // form takes no entry string.
        assertEquals(9, send(new PacketNightCubeSessionAction(open.sessionId(), request - 1, revision, Action.CLEAR,
                0, -1, 0, ItemStack.f_41583_)).errorCode(), "an older request id");
        assertEquals(SCULK, entryAt(0));

        // A stack supplied in the packet, or a source slot other than -1, is refused with 5, and
        // the slot keeps its entry.
        assertEquals(5, send(new PacketNightCubeSessionAction(open.sessionId(), ++request, revision, Action.CLEAR, 0,
                -1, 0, new ItemStack(ModItems.NIGHT_CUBE.get()))).errorCode(), "a stack offered from outside");
        assertEquals(5, send(new PacketNightCubeSessionAction(open.sessionId(), ++request, revision, Action.CLEAR, 0,
                4, 0, ItemStack.f_41583_)).errorCode(), "a source slot");
        assertEquals(SCULK, entryAt(0));
    }

    @Test
    void onlyTheSessionsOwnCloseEndsIt() {
        // A random id cannot match the open session, so this close is ignored.
        ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(UUID.randomUUID()));
        assertTrue(act(Action.EQUIP, 0, 0, SCULK).success(), "a close naming another session is ignored");
        ModNetwork.INSTANCE.sendToServer(new PacketNightCubeSessionClose(open.sessionId()));
        // After its own close the session refuses further actions with 8 and leaves the cube as it
        // was.
        assertEquals(8, act(Action.CLEAR, 0, 0, "").errorCode());
        assertEquals(SCULK, entryAt(0));
    }

    @Test
    void aCubeChangedOrMovedOutsideTheSessionIsNotTouched() {
        assertTrue(act(Action.EQUIP, 0, 0, SCULK).success());

        // A tag written straight on the stack changes the cube outside the session, so the session
        // refuses to act on it.
        cube.m_41784_().m_128379_("Marked", true);
        PacketNightCubeSessionResult changed = act(Action.CLEAR, 0, 0, "");
        assertEquals(8, changed.errorCode(), "the cube changed outside the session");
        assertEquals(SCULK, entryAt(0));

        // The hand now holds a copy, so the stack the session opened is no longer in its slot; the
        // copy keeps its entry untouched.
        player.m_21008_(InteractionHand.MAIN_HAND, cube.m_41777_());
        PacketNightCubeSessionResult moved = act(Action.CLEAR, 0, 0, "");
        assertFalse(moved.success());
        assertEquals(8, moved.errorCode(), "the cube left its slot");
        assertEquals(SCULK, NightCubeItem.getHandler(player.m_21205_()).getEntryId(0));
    }
}
