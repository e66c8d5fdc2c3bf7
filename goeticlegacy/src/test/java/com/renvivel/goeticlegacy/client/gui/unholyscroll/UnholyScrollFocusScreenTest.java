/*
 * Checks the unholy scroll's focus screen: a click on the marker under an occupied focus slot
 * sends a menu button to the server, and a click under an empty slot sends nothing. Buttons
 * replaces the client's game mode and records each m_105208_ call as a container-ID and button-ID
 * pair without calling super, so the test can read what would have been sent.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModMenus;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;

class UnholyScrollFocusScreenTest {
    /** The client's game mode, keeping the menu buttons it sends to the server. */
    private static final class Buttons extends MultiPlayerGameMode {
        final List<int[]> sent = new ArrayList<>();

        @Override
        public void m_105208_(int containerId, int buttonId) {
            sent.add(new int[] {containerId, buttonId});
        }
    }

    @Test
    void clickingTheMarkerUnderAFocusAsksTheServerToSelectItAndAnEmptyOneSendsNothing() {
        Minecraft minecraft = TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Focus Tab");
        Buttons buttons = new Buttons();
        minecraft.f_91072_ = buttons;
        ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        // Only slot 2 of the scroll's item handler is filled here, with a starfall focus.
        scroll.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().map(UnholyScrollFocusBagItemHandler.class::cast)
                .orElseThrow().setStackInSlot(2, new ItemStack(ModItems.STARFALL_FOCUS.get()));

        // Container ID 7 must come back as the first value of the recorded button.
        UnholyScrollFocusMenu menu = new UnholyScrollFocusMenu(7, player.m_150109_(), scroll);
        UnholyScrollFocusScreen screen = (UnholyScrollFocusScreen) MenuScreens.getScreenFactory(ModMenus.UNHOLY_SCROLL_FOCUS_MENU.get())
                .m_96214_(menu, player.m_150109_(), Component.m_237113_("focus"));
        minecraft.m_91152_(screen);

        // The markers sit 3 px below the slot row, one per 18 px slot from x = 92.
        assertTrue(screen.m_6375_(screen.getGuiLeft() + 92 + 2 * 18 + 8, screen.getGuiTop() + 94, 0));
        assertEquals(1, buttons.sent.size());
        assertEquals(7, buttons.sent.get(0)[0]);
        assertEquals(2, buttons.sent.get(0)[1]);

        // Slot 0, at left + 100, is under an empty slot: the click is still consumed, but the
        // recorded list stays at one entry.
        assertTrue(screen.m_6375_(screen.getGuiLeft() + 92 + 8, screen.getGuiTop() + 94, 0));
        assertEquals(1, buttons.sent.size());
        // The screen and the game mode are set back to null so the Buttons stub does not stay on
        // the client.
        minecraft.m_91152_(null);
        minecraft.f_91072_ = null;
    }
}
