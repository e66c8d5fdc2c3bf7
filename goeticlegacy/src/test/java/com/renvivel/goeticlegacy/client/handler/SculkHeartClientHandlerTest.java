package com.renvivel.goeticlegacy.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spellstone.PacketSculkHeartActive;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SculkHeartClientHandlerTest {
    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketSculkHeartActive.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void eachKPressAsksTheServerForTheSculkHeartActiveAndOtherKeysDoNot() {
        TestGame.clientSetup();
        TestGame.clientSubscriber(SculkHeartClientHandler.class);
        TestGame.localPlayer("Client Sculk");
        int sent = sent();

        KeyMapping.click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_K));
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_K, 0, GLFW.GLFW_PRESS, 0));
        assertEquals(sent + 1, sent());

        KeyMapping.click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_L));
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_L, 0, GLFW.GLFW_PRESS, 0));
        assertEquals(sent + 1, sent());
    }
}
