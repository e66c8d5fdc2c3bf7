/*
 * Builds a client tooltip for an iron sword that carries an OminousForgeCount, hovered in a chest
 * screen, and checks that the forge line appears only for a forged item and sits between the hand
 * heading and the damage line.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** An item forged with an ominous crystal shows its forge level above its attribute lines. */
class OminousCrystalForgeTooltipHandlerTest {
    /** The tooltip drawn over a forged iron sword in an opened chest. */
    private static List<Component> tooltip(ServerPlayer player, int forged) {
        ItemStack sword = new ItemStack(Items.f_42383_);
        // The count is written straight into OminousForgeCount; 0 stands for a sword that was
        // never forged.
        sword.m_41784_().m_128405_("OminousForgeCount", forged);
        ContainerScreen chest = TestGame.openChest(player, sword);
        return TestGame.hover(chest, chest.m_6262_().m_38853_(0));
    }

    @Test
    void theForgeLevelGoesBeforeTheFirstAttributeLineAndANeverForgedItemShowsNone() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Smith");
        TestGame.localPlayer("Smith");
        // An unforged sword shows 5 lines, and a forge count adds exactly one more.
        assertEquals(5, tooltip(player, 0).size());

        List<Component> lines = tooltip(player, 3);
        assertEquals(6, lines.size());
        assertEquals("When in Main Hand:", lines.get(2).getString());
        String forge = lines.get(3).getString();
        // The check is on translation keys, not translated text, along with the numeral III for a
        // count of 3.
        assertTrue(forge.contains("tooltip.goeticlegacy.ominous_forge.prefix") && forge.contains(" III"), forge);
        assertTrue(forge.contains("tooltip.goeticlegacy.ominous_forge.maxed"), "three forges are the most");
        // The damage line moves down to index 4 because the forge line takes index 3.
        assertEquals(" 6 Attack Damage", lines.get(4).getString());
    }
}
