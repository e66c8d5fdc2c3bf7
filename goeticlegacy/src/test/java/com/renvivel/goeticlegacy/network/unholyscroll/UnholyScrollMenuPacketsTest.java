/*
 * Checks that the two scroll-screen packets open the focus bag menu and then the book menu for the
 * scroll worn in the goeticlegacy_scroll curio slot, each menu getting that very stack. It also
 * checks that opening the focus bag sends the client a fresh scroll sync packet.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollFocusMenu;
import com.renvivel.goeticlegacy.common.menus.unholyscroll.UnholyScrollMenu;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** The scroll screen's two buttons: to the focus bag of the worn scroll and back to its book. */
class UnholyScrollMenuPacketsTest {
    @Test
    void theButtonsSwitchBetweenTheFocusBagAndTheBookOfTheWornScroll() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Cantor");
        ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        TestGame.equipCurio(player, "goeticlegacy_scroll", scroll);
        SimpleChannel.setLoopbackSender(() -> player);
        // Kept so the sync sent on opening the focus bag can be told apart from any sent earlier.
        PacketSyncScrollNbt before = TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncScrollNbt.class);

        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollFocus());
        UnholyScrollFocusMenu focus = assertInstanceOf(UnholyScrollFocusMenu.class, player.f_36096_);
        // assertSame checks identity, so the menu works on the worn stack itself, not a copy.
        assertSame(scroll, focus.getScrollStack());
        PacketSyncScrollNbt sent = TestGame.lastSent(ModNetwork.INSTANCE, PacketSyncScrollNbt.class);
        // A different packet instance shows a new sync was sent while opening, not only the
        // earlier one.
        assertNotSame(before, sent, "the scroll's data goes to the client first");

        ModNetwork.INSTANCE.sendToServer(new PacketOpenUnholyScrollMenu());
        UnholyScrollMenu book = assertInstanceOf(UnholyScrollMenu.class, player.f_36096_);
        assertSame(scroll, book.getScrollStack());
    }
}
