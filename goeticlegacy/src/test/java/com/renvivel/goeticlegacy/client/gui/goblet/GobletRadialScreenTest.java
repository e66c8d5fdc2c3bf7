/*
 * Opens the goblet's drink wheel by holding X, then checks what it sends and how it behaves while
 * open. The wheel sends exactly one PacketGobletAction, naming the hand, the goblet slot and the
 * drink's slot, and only when X is released over a drink. Hovering alone sends nothing. Each test
 * starts from a player holding an amethyst with one potion in the inventory. Keys are released and
 * the screen is closed after each test, because input state and the current screen belong to the
 * one shared client.
 */
package com.renvivel.goeticlegacy.client.gui.goblet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.goblet.PacketGobletAction;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GobletRadialScreenTest {
    /**
     * The key that opens the wheel. press(X, ...) toggles it like a real keyboard key.
     */
    private static final InputConstants.Key X = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_X);
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        player = TestGame.localPlayer("Client Goblet");
        minecraft.m_91152_(null);
        // Set to 0 here; the first test expects 0 back as the packet's gobletSlot.
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AMETHYST.get()));
        // The potion is stored at index 5, which the first test expects as the packet's
        // sourceSlot.
        player.m_150109_().m_6836_(5, new ItemStack(new PotionItem(new Item.Properties())));
    }

    @AfterEach
    void releaseKeys() {
        // A key left down by a failed assertion would otherwise stay down for the next test.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_W, false);
        TestGame.press(X, false);
        minecraft.m_91152_(null);
    }

    /** X held down on the keyboard: the router opens the goblet's drink wheel. */
    private GobletRadialScreen holdX() {
        TestGame.press(X, true);
        // The key router must have opened a GobletRadialScreen. Any other screen, or none, fails
        // the test here.
        return assertInstanceOf(GobletRadialScreen.class, minecraft.f_91080_);
    }

    /**
     * Send counts add up over the whole run on the shared channel, so callers take a reading first
     * and compare deltas. orElseThrow fails fast if PacketGobletAction was never registered.
     */
    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketGobletAction.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void releasingXOverADrinkAsksTheServerToFillTheGobletFromItsSlotOnce() {
        GobletRadialScreen screen = holdX();
        int sent = sent();
        // Six ticks go by while the wheel is open, so a send on those ticks would break the
        // equality checked below.
        for (int i = 0; i < 6; i++) {
            TestGame.clientTick();
        }
        // The mouse rests above the centre, on the first (only) drink of the wheel, as a frame draws it.
        minecraft.f_91067_.xpos = screen.f_96543_ / 2;
        minecraft.f_91067_.ypos = 5;
        // The frame works out which drink is under the mouse, but sending must wait for the
        // release.
        TestGame.renderLevel(0.0F);
        assertEquals(sent, sent());

        TestGame.press(X, false);
        // Two ticks after release give the router time to handle the key-up and close the wheel.
        TestGame.clientTick();
        TestGame.clientTick();
        assertEquals(sent + 1, sent());
        PacketGobletAction action = TestGame.lastSent(ModNetwork.INSTANCE, PacketGobletAction.class);
        assertEquals(InteractionHand.MAIN_HAND, action.hand());
        assertEquals(0, action.gobletSlot());
        assertEquals(5, action.sourceSlot());
        assertNull(minecraft.f_91080_);
    }

    @Test
    void thePlayerKeepsWalkingWhileTheWheelIsOpenAndItClosesWhenTheGobletLeavesTheHand() {
        GobletRadialScreen screen = holdX();
        // W held on the keyboard (the screen keeps it from the key mapping): the player walks on, facing south.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_W, true);
        // The z position is recorded before one tick. Facing south, walking forward makes z grow.
        double z = player.m_20189_();
        TestGame.clientTick();
        assertTrue(player.m_20189_() > z);

        // The wheel watches the held goblet, so clearing the main hand must close it on the next
        // tick.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        TestGame.clientTick();
        assertNull(minecraft.f_91080_);
    }
}
