/*
 * Checks that a K press sends one PacketSculkHeartActive to the server and that an L press sends
 * none, reading the message's sent count from ModNetwork.INSTANCE before and after.
 */
package com.renvivel.goeticlegacy.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SculkHeartClientHandlerTest {
    /**
     * Sent count of the PacketSculkHeartActive message; orElseThrow fails the test if that type
     * isn't registered.
     */
    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketSculkHeartActive.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void eachKPressAsksTheServerForTheSculkHeartActiveAndOtherKeysDoNot() {
        TestGame.clientSetup();
        TestGame.localPlayer("Client Sculk");
        int sent = sent();

        TestGame.press(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_K), true);
        TestGame.press(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_K), false);
        // Press and release together add one, so the release sends nothing extra.
        assertEquals(sent + 1, sent());

        TestGame.press(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_L), true);
        TestGame.press(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_L), false);
        assertEquals(sent + 1, sent());
    }
}
