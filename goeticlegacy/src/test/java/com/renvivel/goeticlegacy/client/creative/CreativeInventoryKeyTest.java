/*
 * Checks that the inventory key opens the creative inventory for a player in creative mode,
 * through the normal client key handling instead of opening the screen directly. The server player
 * named "Creative Opener" is put in creative mode before the local player of that name is made.
 */
package com.renvivel.goeticlegacy.client.creative;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** The creative inventory, where the mod's sidebar and Nihil item drawing hook in, opened from the game. */
class CreativeInventoryKeyTest {
    @Test
    void theInventoryKeyOfACreativePlayerOpensTheCreativeInventory() {
        Minecraft minecraft = TestGame.client();
        minecraft.m_91152_(null);
        TestGame.player(TestGame.level(), "Creative Opener").m_143403_(GameType.CREATIVE);
        TestGame.localPlayer("Creative Opener");

        // A press and a release go in before the tick; the screen is checked after the tick
        // handles the click.
        TestGame.press(minecraft.f_91066_.f_92092_, true);
        TestGame.press(minecraft.f_91066_.f_92092_, false);
        TestGame.clientTick();
        assertInstanceOf(CreativeModeInventoryScreen.class, minecraft.f_91080_);
        // Pressed and released again after the check, so the key ends up released.
        TestGame.press(minecraft.f_91066_.f_92092_, true);
        TestGame.press(minecraft.f_91066_.f_92092_, false);
    }
}
