/*
 * Checks the client rule that one held press of the use key rolls a golden die once: repeat use
 * events for the key while it stays down are canceled until it is released. repeatBlocked posts
 * such a repeat event straight to the Forge bus and reports whether a handler canceled it, and use
 * presses the key and runs the tick that handles the click. releaseKeys lifts both keys the tests
 * hold and ticks once, so no held state reaches the next test.
 */
package com.renvivel.goeticlegacy.client.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoldenDiceInputEventsTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        minecraft.m_91152_(null);
        player = TestGame.localPlayer("Client Dice");
    }

    @AfterEach
    void releaseKeys() {
        minecraft.f_91066_.f_92095_.m_7249_(false);
        minecraft.f_91066_.f_92090_.m_7249_(false);
        // The tick lets the handlers see both keys go up.
        TestGame.clientTick();
    }

    /** The use key pressed (and held): the client tick that handles the click uses the held item. */
    private void use() {
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.clientTick();
    }

    private boolean repeatBlocked() {
        // Built as a repeat of a use-key click with the main hand.
        InputEvent.InteractionKeyMappingTriggered repeat =
                new InputEvent.InteractionKeyMappingTriggered(1, minecraft.f_91066_.f_92095_, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(repeat);
        return repeat.isCanceled();
    }

    @Test
    void oneHeldPressRollsADieOnceAndTheNextPressRollsAgain() {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_D6.get()));
        // Before any use, nothing is held back.
        assertFalse(repeatBlocked());

        use();
        // After the first roll, a repeat while the key is held is canceled.
        assertTrue(repeatBlocked());

        minecraft.f_91066_.f_92095_.m_7249_(false);
        TestGame.clientTick();
        // Release plus one tick clears it, so the next press rolls again.
        assertFalse(repeatBlocked());
    }

    @Test
    void aStackOfCoinsOrASneakingPlayerIsNotHeldBack() {
        // A stack of two coins is not held back even after a use.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_COIN.get(), 2));
        use();
        assertFalse(repeatBlocked());

        minecraft.f_91066_.f_92095_.m_7249_(false);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_COIN.get()));
        // A single coin while the player sneaks is not held back either; the tick below lets the
        // sneak take effect before the use.
        minecraft.f_91066_.f_92090_.m_7249_(true);
        TestGame.clientTick();
        use();
        assertFalse(repeatBlocked());
    }
}
