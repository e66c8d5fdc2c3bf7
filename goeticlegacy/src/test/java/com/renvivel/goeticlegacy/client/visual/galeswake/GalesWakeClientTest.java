/*
 * Drives the Gales Wake blade's client input. setUp registers GalesWakeClient on the Forge event
 * bus, activates the window and rebinds attack and use to keyboard scancodes. Simulated key
 * presses are then checked against the PacketGalesWakeInput and PacketGalesWakeUltimateInput
 * messages last sent on ModNetwork. leaveTheWindow undoes the registration, focus and bindings
 * after each test, so later tests in the same game keep one listener and the mouse bindings. A
 * last test asks GalesWakeCombat directly whether the blade takes over attacks.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeInput;
import com.renvivel.goeticlegacy.network.galeswake.PacketGalesWakeUltimateInput;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GalesWakeClientTest {
    /**
     * Keyboard keys built from fixed scancodes; the tests press these through TestGame.press
     * instead of mouse buttons.
     */
    private static final InputConstants.Key ATTACK = InputConstants.Type.SCANCODE.m_84895_(30);
    private static final InputConstants.Key USE = InputConstants.Type.SCANCODE.m_84895_(31);
    /**
     * Both fields are filled again by setUp, since JUnit makes a new instance for each test.
     */
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        // On the Forge bus as FML puts it, for this test only.
        MinecraftForge.EVENT_BUS.register(GalesWakeClient.class);
        player = TestGame.localPlayer("Client Gales Wake");
        // With no screen set and the window marked active, the test's key presses are aimed at the
        // game itself.
        minecraft.m_91152_(null);
        minecraft.windowActive = true;
        player.m_6034_(0.5, 64, 0.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALES_WAKE.get()));
        // Attack and use bound by scancode: held as the keyboard reports them.
        minecraft.f_91066_.f_92096_.setKey(ATTACK);
        minecraft.f_91066_.f_92095_.setKey(USE);
    }

    @AfterEach
    void leaveTheWindow() {
        MinecraftForge.EVENT_BUS.unregister(GalesWakeClient.class);
        minecraft.windowActive = false;
        // Restores attack and use to the left and right mouse buttons, the game's default
        // bindings.
        minecraft.f_91066_.f_92096_.setKey(InputConstants.Type.MOUSE.m_84895_(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        minecraft.f_91066_.f_92095_.setKey(InputConstants.Type.MOUSE.m_84895_(GLFW.GLFW_MOUSE_BUTTON_RIGHT));
    }

    /**
     * Turns a GLFW action into TestGame.press's flag: only GLFW_PRESS means down, so GLFW_RELEASE
     * and GLFW_REPEAT both count as up.
     */
    private static void attackButton(int action) {
        TestGame.press(ATTACK, action == GLFW.GLFW_PRESS);
    }

    /**
     * Reads the channel's running sent count for PacketGalesWakeInput, and orElseThrow fails the
     * test if that type is not registered. Tests compare it before and after a press: for example
     * 5 before and 6 after one press.
     */
    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketGalesWakeInput.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void pressingAttackStartsAPredictedSwingAndTellsTheServerThenTheReleaseFollows() {
        int sent = sent();
        attackButton(GLFW.GLFW_PRESS);
        assertEquals(sent + 1, sent());
        PacketGalesWakeInput press = TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeInput.class);
        assertEquals(PacketGalesWakeInput.Action.PRESS, press.action());
        assertNotNull(GalesWakeClient.localAttack());

        // A second press while held is not a new swing.
        attackButton(GLFW.GLFW_PRESS);
        // Still one more than before, so the repeated press sent nothing.
        assertEquals(sent + 1, sent());

        attackButton(GLFW.GLFW_RELEASE);
        PacketGalesWakeInput release = TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeInput.class);
        assertEquals(PacketGalesWakeInput.Action.RELEASE, release.action());
        // The press and release of one swing carry consecutive sequence numbers, for example 7
        // then 8.
        assertEquals(press.sequence() + 1, release.sequence());
    }

    @Test
    void holdingUseWithAttackChargesTheUltimateUntilOneIsLetGo() {
        // The ultimate is exercised with attack already held when use goes down.
        attackButton(GLFW.GLFW_PRESS);
        TestGame.press(USE, true);
        assertEquals(PacketGalesWakeUltimateInput.Action.PRESS,
                TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeUltimateInput.class).action());
        TestGame.press(USE, false);
        assertEquals(PacketGalesWakeUltimateInput.Action.RELEASE,
                TestGame.lastSent(ModNetwork.INSTANCE, PacketGalesWakeUltimateInput.class).action());
        // Attack is released last, so the key is up again when the test ends.
        attackButton(GLFW.GLFW_RELEASE);
    }

    @Test
    void theBladeTakesOverVanillaAttacksOnlyWithAnEmptyOffHand() {
        // What the attack mixin on Minecraft.startAttack/continueAttack asks.
        assertTrue(GalesWakeCombat.controls(player));
        // With an item in the off hand, controls returns false.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42413_));
        assertFalse(GalesWakeCombat.controls(player));
    }
}
