/*
 * Checks the client input handlers for the unholy scroll and for the night cube and holy dot keys,
 * counting packets by type on ModNetwork.INSTANCE. Holding R sends one cast start, and releasing
 * it sends one stop. N, J and H send one packet per queued press. Alt with the mouse wheel cycles
 * the scroll's focus, sending the deck's source slot and revision. Cycling uses the deck the
 * client last received through PacketSyncScrollFocusDeck, so tests feed decks with receiveDeck,
 * and an older revision is ignored.
 */
package com.renvivel.goeticlegacy.client.input.unholyscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.unholyscroll.ScrollFocusOverlay;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketHolyDotToggle;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeActive;
import com.renvivel.goeticlegacy.network.nightcube.PacketOpenNightCubeMenu;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketCycleScrollFocus;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollFocusDeck;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import io.netty.buffer.Unpooled;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ClientForgeEventHandlerTest {
    private static final InputConstants.Key R = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_R);
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        player = TestGame.localPlayer("Client Scroll");
        minecraft.m_91152_(null);
        // ScrollFocusOverlay keeps the received deck across tests, so it is cleared before each
        // one.
        ScrollFocusOverlay.clearFocus();
    }

    @AfterEach
    void releaseKeys() {
        // R is released and a tick run so any cast a test started is stopped before the next test;
        // Alt is let go too.
        KeyMapping.set(R, false);
        TestGame.clientTick();
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, false);
    }

    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(message -> message.getType() == type)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    private static int castAction() {
        // Encodes the last cast packet and reads back its first value with m_130242_, which the
        // tests compare with ACTION_START and ACTION_STOP.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        PacketUnholyScrollCast.encode(TestGame.lastSent(ModNetwork.INSTANCE, PacketUnholyScrollCast.class), buffer);
        return buffer.m_130242_();
    }

    /** The server's deck of the given focus cards for the scroll in the given curio slot, as the client gets it. */
    private static void receiveDeck(int sourceSlot, long revision, int cards) {
        // Cards alternate, with STARFALL_FOCUS at even slots and CRYSTALLIZATION_FOCUS at odd
        // ones, so three cards give starfall, crystallization, starfall. Slot 0 is selected, and
        // the revision is passed for both revision arguments.
        UnholyScrollFocusBagItemHandler bag = new UnholyScrollFocusBagItemHandler(new ItemStack(ModItems.UNHOLY_SCROLL.get()));
        for (int i = 0; i < cards; i++) {
            bag.setStackInSlot(i, new ItemStack(i % 2 == 0 ? ModItems.STARFALL_FOCUS.get() : ModItems.CRYSTALLIZATION_FOCUS.get()));
        }
        bag.selectSlot(0);
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketSyncScrollFocusDeck(bag, sourceSlot, revision, revision));
    }

    /** Equips an unholy scroll on the local player and returns its index among the equipped curios. */
    private int equipScroll() {
        ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        TestGame.equipCurio(player, "goeticlegacy_scroll", scroll);
        var equipped = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getEquippedCurios();
        for (int i = 0; i < equipped.getSlots(); i++) {
            // Compared by reference, so the index found is that of the stack just equipped and not
            // of another scroll.
            if (equipped.getStackInSlot(i) == scroll) {
                return i;
            }
        }
        throw new AssertionError("scroll not equipped");
    }

    /** A turn of the wheel: whether it was taken (the hotbar kept its slot). */
    private boolean scroll(double delta) {
        // The turn counts as taken when f_35977_ reads the same after the turn as before it.
        int slot = player.m_150109_().f_35977_;
        TestGame.scroll(delta);
        return player.m_150109_().f_35977_ == slot;
    }

    @Test
    void holdingTheCastKeyStartsOneCastAndReleasingItStopsIt() {
        int sent = sent(PacketUnholyScrollCast.class);
        KeyMapping.set(R, true);
        // Three ticks with R held still send a single start.
        TestGame.clientTick();
        TestGame.clientTick();
        TestGame.clientTick();
        assertEquals(sent + 1, sent(PacketUnholyScrollCast.class));
        assertEquals(PacketUnholyScrollCast.ACTION_START, castAction());

        // One release sends one stop, even over two ticks.
        KeyMapping.set(R, false);
        TestGame.clientTick();
        TestGame.clientTick();
        assertEquals(sent + 2, sent(PacketUnholyScrollCast.class));
        assertEquals(PacketUnholyScrollCast.ACTION_STOP, castAction());
    }

    @Test
    void theNightCubeKeyOpensTheWornCubesScreen() {
        // A server is started, the player joins it and wears a cube, and then N is pressed; the
        // tick runs through withClient, the screen then open must be NightCubeScreen, and it is
        // closed afterwards through m_7379_.
        var level = com.renvivel.goeticlegacy.testsupport.NightCubeServer.start();
        var server = com.renvivel.goeticlegacy.testsupport.NightCubeServer.join(level, "Client Scroll");
        player = TestGame.localPlayer("Client Scroll");
        com.renvivel.goeticlegacy.testsupport.NightCubeServer.wearCubeWith(server, 0, "goeticlegacy:sculk_heart");
        InputConstants.Key n = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_N);
        TestGame.press(n, true);
        TestGame.press(n, false);
        TestGame.withClient(TestGame::clientTick);
        assertInstanceOf(com.renvivel.goeticlegacy.client.gui.nightcube.NightCubeScreen.class, minecraft.f_91080_,
                "the server opened the cube the client's player wears");
        TestGame.withClient(minecraft.f_91080_::m_7379_);
    }

    @Test
    void eachQueuedPressOfTheNightCubeAndHolyDotKeysSendsOnePacket() {
        int menus = sent(PacketOpenNightCubeMenu.class);
        int actives = sent(PacketNightCubeActive.class);
        int toggles = sent(PacketHolyDotToggle.class);
        // KeyMapping.click queues presses without holding any key: N twice, and J and H once each.
        // Two ticks then send one packet per queued press, so N yields two menu requests.
        KeyMapping.click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_N));
        KeyMapping.click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_N));
        KeyMapping.click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_J));
        KeyMapping.click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_H));
        TestGame.clientTick();
        TestGame.clientTick();
        assertEquals(menus + 2, sent(PacketOpenNightCubeMenu.class));
        assertEquals(actives + 1, sent(PacketNightCubeActive.class));
        assertEquals(toggles + 1, sent(PacketHolyDotToggle.class));
    }

    @Test
    void altAndTheWheelCycleTheFocusOfTheEquippedScroll() {
        int slot = equipScroll();
        receiveDeck(slot, 7, 3);
        int sent = sent(PacketCycleScrollFocus.class);

        // Without Alt the wheel isn't taken and no cycle is sent.
        assertFalse(scroll(1));
        assertEquals(sent, sent(PacketCycleScrollFocus.class));

        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);
        // With Alt down the wheel is taken. A delta of 1 is sent as direction -1 with the deck's
        // source slot and revision 7, and a delta of -1 is sent as 1.
        assertTrue(scroll(1));
        PacketCycleScrollFocus up = TestGame.lastSent(ModNetwork.INSTANCE, PacketCycleScrollFocus.class);
        assertEquals(-1, up.direction());
        assertEquals(slot, up.sourceSlot());
        assertEquals(7, up.revision());
        scroll(-1);
        assertEquals(1, TestGame.lastSent(ModNetwork.INSTANCE, PacketCycleScrollFocus.class).direction());
        assertEquals(sent + 2, sent(PacketCycleScrollFocus.class));
    }

    @Test
    void theWheelLeavesTheFocusAloneWhileCastingWithOneCardOrWithoutTheScroll() {
        int slot = equipScroll();
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);
        int sent = sent(PacketCycleScrollFocus.class);

        receiveDeck(slot, 1, 3);
        // Three cards, but R is held for a cast, so the wheel is left alone.
        KeyMapping.set(R, true);
        assertFalse(scroll(1));
        KeyMapping.set(R, false);

        // A single card leaves nothing to cycle.
        receiveDeck(slot, 2, 1);
        assertFalse(scroll(1));

        // A deck for a slot other than the equipped scroll's leaves the wheel alone.
        receiveDeck(slot + 1, 3, 3);
        assertFalse(scroll(1));
        // None of the three turns sent a cycle.
        assertEquals(sent, sent(PacketCycleScrollFocus.class));
    }

    @Test
    void anOlderDeckFromTheServerIsIgnored() {
        int slot = equipScroll();
        receiveDeck(slot, 5, 3);
        // Revision 4 arrives after revision 5 and is dropped, so the three-card deck stays and can
        // still be cycled.
        receiveDeck(slot, 4, 1);
        assertTrue(ScrollFocusOverlay.canCycleFocus());
        assertEquals(5, ScrollFocusOverlay.deckRevision());
    }
}
