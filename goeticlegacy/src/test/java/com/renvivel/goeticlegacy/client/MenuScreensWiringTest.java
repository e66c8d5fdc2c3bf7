/*
 * Sets up the client and lists every menu type the mod registers that has no screen factory there,
 * leaving out the Night Cube menu; that list must be empty. It then builds a Vizier equipment menu
 * from its type for a logged-in local player and checks that the registered factory turns it into
 * a VizierEquipmentScreen.
 */
package com.renvivel.goeticlegacy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renvivel.goeticlegacy.client.gui.book.vizier.VizierEquipmentScreen;
import com.renvivel.goeticlegacy.common.menus.vizier.VizierEquipmentMenu;
import com.renvivel.goeticlegacy.registries.ModMenus;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class MenuScreensWiringTest {
    @Test
    void everyMenuTheServerOpensByTypeHasItsScreenOnTheClient() {
        TestGame.clientSetup();

        // The Night Cube menu is the one opened by its own packet instead of by menu type.
        List<String> missing = ModMenus.MENUS.getEntries().stream()
                .filter(menu -> !menu.getId().equals(ModMenus.NIGHT_CUBE_MENU.getId()))
                .filter(menu -> MenuScreens.getScreenFactory(menu.get()) == null)
                .map(menu -> menu.getId().toString()).toList();
        // Comparing against an empty list prints the missing ids on failure instead of a bare
        // count.
        assertEquals(List.of(), missing);

        LocalPlayer player = TestGame.localPlayer("Client Menus");
        // The menu is built straight from its type with the player's inventory; the factory is
        // then given an empty title, and only the class of the screen it builds is checked.
        VizierEquipmentMenu menu = ModMenus.VIZIER_EQUIPMENT_MENU.get().m_39985_(3, player.m_150109_());
        assertInstanceOf(VizierEquipmentScreen.class, MenuScreens.getScreenFactory(ModMenus.VIZIER_EQUIPMENT_MENU.get())
                .m_96214_(menu, player.m_150109_(), Component.m_237119_()));
    }
}
