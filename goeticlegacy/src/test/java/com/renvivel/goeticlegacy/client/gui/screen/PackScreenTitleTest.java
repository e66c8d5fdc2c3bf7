/*
 * Checks that the echoes pack and the bound focus bag each open their own screen class on the
 * client when used from a server player's main hand. It also checks that the screen's title is
 * drawn at the same height before and after the window grows. packs feeds each item supplier and
 * its expected screen class to the parameterized test, and titleHeights captures the title heights
 * from one drawing pass.
 */
package com.renvivel.goeticlegacy.client.gui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.gui.screen.boundfocusbag.BoundFocusPackScreen;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackScreen;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The echoes pack's and bound focus bag's screens, opened by a right-click: their titles keep their place. */
class PackScreenTitleTest {
    /**
     * Each pair holds an item supplier and the screen class it should open; the method reference
     * defers the registry lookup until the test calls pack.get().
     */
    static Stream<Arguments> packs() {
        return Stream.of(
                Arguments.of((Supplier<Item>) ModItems.ECHOES_PACK::get, EchoesPackScreen.class),
                Arguments.of((Supplier<Item>) ModItems.BOUND_FOCUS_BAG::get, BoundFocusPackScreen.class));
    }

    /** The heights the screen's title is drawn at in one frame. */
    private static List<Integer> titleHeights(Minecraft minecraft, Screen screen) {
        List<Integer> heights = new ArrayList<>();
        // The anonymous GuiGraphics passes every call through to super and only records y values
        // on the side, so drawing itself is unchanged.
        screen.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))) {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
                // Compares by identity, so only draws of the exact Component object that m_96636_
                // returns are counted, one list entry per draw.
                if (text == screen.m_96636_()) heights.add(y);
                return super.m_280614_(font, text, x, y, color, dropShadow);
            }
        }, 0, 0, 0.0F);
        return heights;
    }

    @ParameterizedTest
    @MethodSource("packs")
    void theTitleStaysInPlaceWhenTheWindowIsResizedWhileThePackIsOpen(Supplier<Item> pack, Class<? extends Screen> screenClass) {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Pack Resizer");
        TestGame.localPlayer("Pack Resizer");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(pack.get()));
        // m_7203_ runs inside TestGame.withClient, and the screen it ends up showing is read from
        // minecraft.f_91080_ right after.
        TestGame.withClient(() -> player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND));
        Screen screen = minecraft.f_91080_;
        assertEquals(screenClass, screen.getClass());
        List<Integer> opened = titleHeights(minecraft, screen);
        // A list rather than a single value is compared, so a screen that drew the title twice or
        // not at all also fails.
        assertEquals(List.of(13), opened, "7 pixels below the default");

        var window = minecraft.m_91268_();
        int width = window.m_85443_(), height = window.m_85444_();
        try {
            // The window grows by 100 in each direction and m_5741_ runs before redrawing; the
            // expected list is the one captured at opening, so any shift of the title fails.
            window.setSize(width + 100, height + 100);
            minecraft.m_5741_();
            assertEquals(opened, titleHeights(minecraft, screen));
        } finally {
            // The finally block restores the original size and clears the screen even when an
            // assertion fails.
            window.setSize(width, height);
            minecraft.m_91152_(null);
        }
    }
}
