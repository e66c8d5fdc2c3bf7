/*
 * Drives the staff's settings screen the way a player would, by clicking its radius button. It
 * then reads, on the server player, the half width that the biome conversion resolves, so one test
 * covers both the screen and the server side of the setting.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class WildBiomeStaffSettingsScreenTest {

    @Test
    void theRadiusButtonSetsTheRadiusTheServerConvertsWith() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Biome Shaper");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WILD_BIOME_STAFF.get()));
        TestGame.localPlayer("Biome Shaper");

        minecraft.m_91152_(new WildBiomeStaffSettingsScreen());
        // The button is found by its label. One click moves the radius one step.
        TestGame.clickOn("16×16");
        // The screen is closed before the assertion, as a player would close it, leaving the
        // result to come from the held staff alone.
        minecraft.m_91152_(null);
        // The default radius 8 steps to 12, the half width of the custom area the conversion uses.
        assertEquals(12, WildBiomeStaff.resolveHalfWidth(player));
    }
}
