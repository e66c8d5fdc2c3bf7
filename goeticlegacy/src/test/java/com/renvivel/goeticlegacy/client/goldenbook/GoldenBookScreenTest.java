/*
 * Exercises the golden book screen on the client against a server player running in the same
 * process. Using the golden library item on the server, run on the client, opens the screen and
 * book menu on the client. The first test renders one frame; the second puts an inventory book
 * onto shelf 0, checks the server's collection and the client's menu, then closes with escape.
 * click finds a point for a menu slot by scanning every screen position through
 * GoldenBookInput.hit.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookCollection;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GoldenBookScreenTest {
    @Test
    void theOpenedBookDrawsItsSceneWithTheBloom() {
        Minecraft minecraft = TestGame.clientSetup();
        // Shaders are registered so the render call below has them.
        TestGame.registerShaders();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Client Librarian");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        TestGame.localPlayer("Client Librarian");
        // The use runs inside withClient, so the screen it opens is the client's current screen
        // right after.
        TestGame.withClient(() -> ModItems.GOLDEN_LIBRARY.get().m_7203_(level, player, InteractionHand.MAIN_HAND));
        GoldenBookScreen screen = assertInstanceOf(GoldenBookScreen.class, minecraft.f_91080_);
        assertInstanceOf(GoldenBookMenu.class, minecraft.f_91074_.f_36096_);

        // Draws once at the screen's center with partial tick 0; the test passes if drawing
        // doesn't throw.
        screen.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))),
                screen.f_96543_ / 2, screen.f_96544_ / 2, 0);
        minecraft.m_91152_(null);
    }

    @Test
    void aBookClickedFromTheInventoryOntoAShelfIsShelvedInTheServersLibrary() throws InterruptedException {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.registerShaders();
        TestGame.localPlayer("Client Shelver");
        // The client gets a fresh game mode here, reset to null at the end of the test.
        minecraft.f_91072_ = new MultiPlayerGameMode();
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Client Shelver");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        // Slot 9 is the first main inventory slot after the hotbar; the test clicks it through
        // inventoryMenuIndex(9).
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.WIND_BOOK.get()));
        // The book opens at game time 1000, so the shelves open at 1028 below.
        TestGame.setGameTime(level, 1000);
        TestGame.withClient(() -> ModItems.GOLDEN_LIBRARY.get().m_7203_(level, player, InteractionHand.MAIN_HAND));
        GoldenBookScreen screen = assertInstanceOf(GoldenBookScreen.class, minecraft.f_91080_);

        // The shelves open 28 ticks after the book, and show fully 1.4 s after the screen.
        TestGame.setGameTime(level, 1028);
        // 1500 ms covers the 1.4 s fade-in with 0.1 s to spare.
        Thread.sleep(1500);
        screen.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))), 0, 0, 0);
        // The first click picks the book up from inventory slot 9, the second puts it on menu slot
        // 0.
        TestGame.withClient(() -> {
            click(screen, GoldenBookMenu.inventoryMenuIndex(9));
            click(screen, 0);
        });
        // The server's collection is read from the data of the held library item, at index 0.
        assertSame(ModItems.WIND_BOOK.get(), GoldenBookCollection.get(GoldenBookCollection.data(player.m_21205_()), 0).m_41720_());
        assertSame(ModItems.WIND_BOOK.get(), screen.m_6262_().m_38853_(0).m_7993_().m_41720_(), "the client's shelf shows it");

        // Escape closes the book on the client and, through its close packet, on the server, which keeps the shelf.
        screen.m_7933_(256, 0, 0);
        assertNull(minecraft.f_91080_);
        assertSame(player.f_36095_, player.f_36096_, "the server's book is closed too");
        assertSame(ModItems.WIND_BOOK.get(), GoldenBookCollection.get(GoldenBookCollection.data(player.m_21205_()), 0).m_41720_());
        // Resets the game mode so later tests start without it.
        minecraft.f_91072_ = null;
    }

    /** A left click where the screen shows the menu slot. */
    private static void click(GoldenBookScreen screen, int slot) {
        // Scans rows top to bottom and returns on the first hit, so the click lands on the
        // top-left-most point of the slot's area.
        for (int y = 0; y < screen.f_96544_; y++) {
            for (int x = 0; x < screen.f_96543_; x++) {
                if (GoldenBookInput.hit(x, y, screen.f_96543_, screen.f_96544_) == slot) {
                    // The press must report handled; the release follows at the same point.
                    assertTrue(screen.m_6375_(x, y, 0));
                    screen.m_6348_(x, y, 0);
                    return;
                }
            }
        }
        fail("menu slot " + slot + " is not on the screen");
    }
}
