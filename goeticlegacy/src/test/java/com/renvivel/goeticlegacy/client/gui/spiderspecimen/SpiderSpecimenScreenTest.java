/*
 * Checks that using the spider specimen book from a local player's main hand, called directly on
 * the client with the player's own level, passes the m_19077_ check and leaves a
 * SpiderSpecimenScreen open.
 */
package com.renvivel.goeticlegacy.client.gui.spiderspecimen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SpiderSpecimenScreenTest {
    @Test
    void usingTheSpiderBookOpensItsScreenOnTheClient() {
        Minecraft minecraft = TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Spider Book");
        // The screen is cleared first, so the later instance check can only pass if the book
        // opened it.
        minecraft.m_91152_(null);
        ItemStack book = new ItemStack(ModItems.SPIDER_SPECIMEN_BOOK.get());
        player.m_21008_(InteractionHand.MAIN_HAND, book);

        assertTrue(book.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_().m_19077_());
        assertInstanceOf(SpiderSpecimenScreen.class, minecraft.f_91080_);
    }
}
