/*
 * Checks that pressing G on the client sends one PacketProjectionToggle to the server per press,
 * using the per-type sent totals that ModNetwork.INSTANCE keeps. Each test reads the count first
 * and compares against it, so packets sent by earlier tests don't matter. Ctrl held with G sends
 * nothing. A G press made while a GobletRadialScreen is passed to m_91152_ sends nothing, and the
 * next press after that sends one packet, not two.
 */
package com.renvivel.goeticlegacy.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.goblet.GobletRadialScreen;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.phylactery.PacketProjectionToggle;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LanternSoulActiveKeyHandlerTest {
    private static final InputConstants.Key G = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_G);
    private Minecraft minecraft;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Projection");
        minecraft.m_91152_(null);
    }

    @AfterEach
    void releaseKeys() {
        // Both keys are let go after every test, so no test starts with Ctrl or G still down.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        TestGame.press(G, false);
    }

    private static void pressG() {
        TestGame.press(G, true);
    }

    private static int toggles() {
        // Sent count of the one registered PacketProjectionToggle message; orElseThrow fails the
        // test if that type isn't registered on the channel.
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketProjectionToggle.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void gAsksTheServerToToggleTheProjectionOncePerPress() {
        int sent = toggles();
        pressG();
        assertEquals(sent + 1, toggles());

        // Releasing the key sends nothing.
        TestGame.press(G, false);
        assertEquals(sent + 1, toggles());
    }

    @Test
    void ctrlGIsLeftToTheSettingsKeyAndAPressOverAScreenIsDroppedNotKeptForLater() {
        int sent = toggles();
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        pressG();
        // Ctrl is down, so this G press sends nothing.
        assertEquals(sent, toggles());
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        // G is released before the next press so that press is a fresh key-down.
        TestGame.press(G, false);

        minecraft.m_91152_(new GobletRadialScreen(InteractionHand.MAIN_HAND));
        pressG();
        assertEquals(sent, toggles());
        TestGame.press(G, false);

        minecraft.m_91152_(null);
        pressG();
        // Had the press over the screen been kept, this press would make the count sent + 2.
        assertEquals(sent + 1, toggles());
    }
}
