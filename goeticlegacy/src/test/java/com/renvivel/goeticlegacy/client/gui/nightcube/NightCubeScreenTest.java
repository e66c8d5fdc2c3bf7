/*
 * Runs a real night cube session through the client's NightCubeScreen and NightCubeMenuView, with
 * the loopback channel sending client packets to a joined server player. Setup unlocks two entries
 * and all six cube slots, saves them to the cube, and uses the cube to open the screen. It then
 * reads the private menuView so picks can be made directly. The tests check that a valid pick is
 * written to the cube and reported as a completed slot once. A refused pick locks the view into
 * recovery, and no further actions are sent after that. Invalid picks are dropped on the client,
 * and closing sends one session close.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionAction;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeSessionClose;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cube screen as the client sees it: the server's session opens it, and the loadout picks of
 * the 3D preview (NightCubeUiPreviewScreen calls menuView.equipEntry for the selected slot) go to
 * the server, whose answers come back to the screen.
 */
class NightCubeScreenTest {
    /**
     * Entry ids as strings, in the form the menu view reports and accepts them.
     */
    private static final String SCULK = "goeticlegacy:sculk_heart";
    private static final String BRIAR = "goeticlegacy:briar_scroll";
    private Minecraft minecraft;
    private ServerPlayer server;
    private ItemStack cube;
    private NightCubeScreen screen;
    private NightCubeMenuView view;

    @BeforeEach
    void openTheCube() throws Exception {
        minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Stargazer of cubes");
        // One server level holds both the cube's owner and the session.
        ServerLevel level = NightCubeServer.start();
        server = NightCubeServer.join(level, "Client Stargazer of cubes");
        NightCubeEntryService.unlock(server, new ResourceLocation(SCULK));
        NightCubeEntryService.unlock(server, new ResourceLocation(BRIAR));
        cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        NightCubeItemHandler handler = NightCubeItem.getHandler(cube);
        // All six physical slots are unlocked, so only the slot's kind, not a lock, can refuse a
        // pick.
        for (int slot = 0; slot < 6; slot++) {
            handler.unlockSlot(slot);
        }
        // The handler is written back into the cube's stack. Without this the unlocks stay on the
        // detached handler.
        NightCubeItem.saveHandler(cube, handler);
        server.m_21008_(InteractionHand.MAIN_HAND, cube);
        // Packets the client sends to the server are handled as if they came from this server
        // player, so the session's replies come back to the screen.
        SimpleChannel.setLoopbackSender(() -> server);

        // The cube is used in a client context, so the server's open-session message lands on this
        // client and sets the current screen.
        TestGame.withClient(() -> cube.m_41720_().m_7203_(level, server, InteractionHand.MAIN_HAND));
        screen = assertInstanceOf(NightCubeScreen.class, minecraft.f_91080_);
        // menuView is private, so it is read by reflection. The test fails here if the field is
        // renamed.
        Field field = NightCubeScreen.class.getDeclaredField("menuView");
        field.setAccessible(true);
        view = (NightCubeMenuView) field.get(screen);
    }

    @AfterEach
    void closeTheCube() {
        // The screen is closed only if the test left it open. The close test has already closed
        // it, and closing again would send a second close.
        if (minecraft.f_91080_ == screen) {
            TestGame.withClient(screen::m_7379_);
        }
        // The loopback sender is reset, so later tests in the run do not send packets as this
        // player.
        SimpleChannel.setLoopbackSender(() -> null);
    }

    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(message -> message.getType() == type)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void usingTheCubeOpensItsScreenAndAPickedEntryLandsInTheSlotOnceTheServerConfirms() {
        // Both unlocked entries are offered, and visual slot 2 starts empty.
        assertTrue(view.availableEntryIds().containsAll(java.util.List.of(SCULK, BRIAR)));
        assertNull(view.entryId(2));

        // Visual slot 2 is the cube's first (physical) slot, a spellstone slot.
        TestGame.withClient(() -> view.equipEntry(2, SCULK));

        // The server has written the entry into physical slot 0, and the view shows the same
        // answer.
        assertEquals(SCULK, NightCubeItem.getHandler(cube).getEntryId(0));
        assertEquals(SCULK, view.entryId(2));
        // takeCompletedSlot hands out the finished slot once, then returns -1 until another pick
        // completes.
        assertEquals(2, view.takeCompletedSlot());
        assertEquals(-1, view.takeCompletedSlot());
        assertFalse(view.busy());
        assertFalse(view.recovery());
    }

    @Test
    void aRefusedPickBlocksTheScreenUntilItIsReopened() {
        // Visual slot 1 is the cube's second slot, which takes scrolls only.
        TestGame.withClient(() -> view.equipEntry(1, SCULK));
        // A refusal puts the view in recovery, and the cube's slot 1 stays empty.
        assertTrue(view.recovery());
        assertNull(NightCubeItem.getHandler(cube).getEntryId(1));

        // After the refusal, a valid pick and a toggle must both be swallowed: the action count
        // stays the same, and physical slot 0 stays empty.
        int actions = sent(PacketNightCubeSessionAction.class);
        TestGame.withClient(() -> view.equipEntry(2, SCULK));
        TestGame.withClient(() -> view.toggle(2));
        assertEquals(actions, sent(PacketNightCubeSessionAction.class));
        assertNull(NightCubeItem.getHandler(cube).getEntryId(0));
    }

    @Test
    void picksInALockedOrbitOrOfEntriesTheServerDidNotOfferAreNotSent() {
        int actions = sent(PacketNightCubeSessionAction.class);
        // An id the server never offered, and visual slot 17, which maps to no physical slot (-1),
        // are both refused before sending. These calls skip withClient because nothing should
        // reach the network.
        view.equipEntry(2, "goeticlegacy:nameless_scroll");
        view.equipEntry(17, SCULK);
        assertEquals(actions, sent(PacketNightCubeSessionAction.class));
        assertEquals(-1, view.physicalSlot(17));
    }

    @Test
    void closingTheScreenEndsTheSessionOnce() {
        int closes = sent(PacketNightCubeSessionClose.class);
        // Closing clears the current screen and sends exactly one session close.
        screen.m_7379_();
        assertNull(minecraft.f_91080_);
        assertEquals(closes + 1, sent(PacketNightCubeSessionClose.class));
    }
}
