/*
 * Tests the client side of the prefab staff. A PacketPrefabInteractionSync tells the client
 * whether a session is observing. While one is, clicks of the attack and use keys become adjust,
 * confirm or cancel packets carrying the session id, and the game's own attack is held back.
 * Without a session the keys go to the game. The tests also cover the staff's container screen and
 * the staff menu other players open. Each test starts with no screen open and ends with the key
 * set down in the first test released and the session cleared.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.menu.VoidShapingStaffMenu;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenStaffMenu;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabInteractionSync;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientStaffEventsTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        minecraft.m_91152_(null);
        player = TestGame.localPlayer("Client Prefab Session");
    }

    @AfterEach
    void endSession() {
        // The key held down in the first test is released here, so a failed run does not leave it
        // down.
        minecraft.f_91066_.f_92090_.m_7249_(false);
        // Clearing the session keeps the next test from starting in OBSERVING.
        sync(null);
    }

    /** The server's view of the player's prefab session, as the client receives it. */
    private static void sync(UUID session) {
        // A null id gives an INACTIVE sync with no anchor. Any id gives OBSERVING at 4, 64, 4 with
        // no rotation or mirror.
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketPrefabInteractionSync(session,
                session == null ? PrefabInteractionPhase.INACTIVE : PrefabInteractionPhase.OBSERVING, session != null,
                session == null ? null : new BlockPos(4, 64, 4), Rotation.NONE, Mirror.NONE,
                BlockPos.f_121853_, BlockPos.f_121853_, ""));
    }

    /** A click of the key at nothing, and the client tick that handles it. */
    private void press(KeyMapping mapping) {
        TestGame.click(mapping, null);
    }

    /**
     * Counts add up over the run, so tests compare against a reading taken before acting.
     */
    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == type)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void whileObservingAttackRotatesUseConfirmsAndSneakUseCancelsTheSession() {
        UUID session = UUID.randomUUID();
        // The session is synced before the counts are read, so only the key presses below can
        // change them.
        sync(session);
        int confirms = sent(PacketBeginPrefabConfirmation.class);
        int cancels = sent(PacketCancelPrefabInteraction.class);

        press(minecraft.f_91066_.f_92096_);
        // The first press must send one adjust, a clockwise turn, tagged with the synced session
        // id.
        PacketAdjustPrefabInteraction adjust = TestGame.lastSent(ModNetwork.INSTANCE, PacketAdjustPrefabInteraction.class);
        assertEquals(session, adjust.sessionId());
        assertEquals(PrefabInteractionAdjustment.ROTATE_CLOCKWISE, adjust.adjustment());

        press(minecraft.f_91066_.f_92095_);
        assertEquals(confirms + 1, sent(PacketBeginPrefabConfirmation.class));
        assertEquals(session, TestGame.lastSent(ModNetwork.INSTANCE, PacketBeginPrefabConfirmation.class).sessionId());

        minecraft.f_91066_.f_92090_.m_7249_(true);
        // With the key set down at the line above, the same use press cancels the session instead
        // of confirming it. The confirm count stays at its previous value.
        press(minecraft.f_91066_.f_92095_);
        assertEquals(cancels + 1, sent(PacketCancelPrefabInteraction.class));
        assertEquals(confirms + 1, sent(PacketBeginPrefabConfirmation.class));
        // The game's own attack (a swing at nothing) never ran.
        assertFalse(player.f_20911_);
    }

    @Test
    void withoutASessionTheKeysAreLeftToTheGame() {
        sync(null);
        int adjusts = sent(PacketAdjustPrefabInteraction.class);
        press(minecraft.f_91066_.f_92096_);
        // With no session the press reaches the game, and the attack swing flag is set.
        assertTrue(player.f_20911_);
        assertEquals(adjusts, sent(PacketAdjustPrefabInteraction.class));
    }

    /** A frame, then a left click of the mouse on the middle of the open container screen's slot. */
    private static void clickSlot(AbstractContainerScreen<?> screen, int slot) {
        // A frame is drawn first so the screen has its layout before the click.
        TestGame.renderLevel(0.0F);
        var at = screen.m_6262_().f_38839_.get(slot);
        // Slot coordinates are the slot's corner inside the GUI, and the added 8 aims at the
        // middle of a 16-pixel slot.
        TestGame.moveMouse(screen.getGuiLeft() + at.f_40220_ + 8, screen.getGuiTop() + at.f_40221_ + 8);
        TestGame.withClient(() -> {
            // Down and up are sent together in one client context, making a single left click.
            TestGame.press(InputConstants.Type.MOUSE.m_84895_(0), true);
            TestGame.press(InputConstants.Type.MOUSE.m_84895_(0), false);
        });
    }

    @Test
    void anEchoClickedIntoTheStaffsSlotGoesIntoTheHeldStaffNotOntoTheEmptyStack() {
        // The server player takes the same name as the local player, so the Z key's menu is opened
        // for the player holding the staff and the echo.
        ServerPlayer shaper = TestGame.player(TestGame.level(), "Client Shaper");
        shaper.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get()));
        shaper.m_150109_().m_6836_(9, PrefabFixture.echo("common/slot_test"));
        LocalPlayer local = TestGame.localPlayer("Client Shaper");
        minecraft.m_91152_(null);

        // Z opens the held staff's menu; the echo is picked up from the inventory and put in the staff's slot.
        InputConstants.Key z = InputConstants.Type.KEYSYM.m_84895_(org.lwjgl.glfw.GLFW.GLFW_KEY_Z);
        TestGame.withClient(() -> {
            TestGame.press(z, true);
            TestGame.press(z, false);
        });
        AbstractContainerScreen<?> screen = assertInstanceOf(VoidShapingStaffScreen.class, minecraft.f_91080_);
        // Clicking menu slot 1 picks up the echo, and clicking slot 0, the staff's slot, puts it
        // down.
        clickSlot(screen, 1);
        clickSlot(screen, 0);

        assertEquals(ModItems.PREFAB_BLUEPRINT.get(), VoidShapingStaff.BlueprintSlotHandler.getBlueprint(shaper.m_21205_()).m_41720_());
        // ItemStack.f_41583_ is one shared instance. A "goeticlegacy-dirty" flag on it would reach
        // every empty stack, so it must have no tag, or a tag without that key.
        var emptyTag = ItemStack.f_41583_.m_41783_();
        assertFalse(emptyTag != null && emptyTag.m_128441_("goeticlegacy-dirty"), "the shared empty stack holds no staff state: " + emptyTag);
        // The menu's slot 0 shows the same item the held staff now stores.
        assertEquals(ModItems.PREFAB_BLUEPRINT.get(), screen.m_6262_().f_38839_.get(0).m_7993_().m_41720_());
        TestGame.withClient(screen::m_7379_);
    }

    @Test
    void theStaffMenuAnotherPlayerOpensIsNoScreenOnThisClient() {
        ServerLevel level = TestGame.level();
        // The local player's server counterpart is joined, so it is a separate player from the one
        // opening the menu.
        TestGame.player(level, "Client Prefab Session");
        ServerPlayer other = TestGame.player(level, "Other Shaper");
        other.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get()));

        // The other player's client asks for his staff's menu.
        SimpleChannel.setLoopbackSender(() -> other);
        TestGame.withClient(() -> ModNetwork.INSTANCE.sendToServer(new PacketOpenStaffMenu(true)));
        SimpleChannel.setLoopbackSender(() -> null);

        // The server opened the staff menu for the other player, and this client's screen stays
        // null.
        assertInstanceOf(VoidShapingStaffMenu.class, other.f_36096_);
        assertNull(minecraft.f_91080_, "his menu's screen opens on his client alone");
    }
}
