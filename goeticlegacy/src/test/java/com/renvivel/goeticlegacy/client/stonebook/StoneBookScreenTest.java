/*
 * Opens a stone book with the use key, turns to its reward page with Page Down and claims a
 * mineral by clicking it. Along the way it checks the server's menu and the client's inventory.
 * The book is built with a fixed random seed of 7, so the reward computed by StoneBookData.reward
 * for index 0 is the one the first mineral widget should hand out. Key and mouse presses go
 * through click, which wraps press and release in the client context so the server's replies reach
 * the client.
 */
package com.renvivel.goeticlegacy.client.stonebook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookData;
import com.renvivel.goeticlegacy.common.stonebook.StoneBookMenu;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StoneBookScreenTest {
    /** The key pressed and let go with the server in the process, so its answers reach the client. */
    private static void click(InputConstants.Key key) {
        TestGame.withClient(() -> {
            TestGame.press(key, true);
            TestGame.press(key, false);
        });
    }

    @Test
    void theReaderTurnsToTheRewardPageWithPageDownAndClaimsAMineralWithAClick() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerPlayer reader = TestGame.player(TestGame.level(), "Client Stone Reader");
        ItemStack book = StoneBookData.create(Component.m_237113_("Annals"), List.of(Component.m_237113_("one")),
                RandomSource.m_216335_(7L));
        ItemStack reward = StoneBookData.reward(book, 0);
        reader.m_21008_(InteractionHand.MAIN_HAND, book);
        TestGame.localPlayer("Client Stone Reader");
        minecraft.m_91152_(null);
        // With no look target given, the use key is not a click on a block, as in the wind blade
        // test.
        TestGame.lookAt(null);
        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92095_));
        StoneBookScreen screen = assertInstanceOf(StoneBookScreen.class, minecraft.f_91080_);

        // Page Down turns past the text to the rewards' page, on the server's menu too.
        click(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_PAGE_DOWN));
        // With one text entry, page 0 holds the text and page 1 the rewards, so a single Page Down
        // moves the menu from 0 to 1.
        assertEquals(1, assertInstanceOf(StoneBookMenu.class, reader.f_36096_).page());

        // A frame shows the page's minerals; the first one clicked is claimed into the reader's inventory.
        TestGame.renderLevel(0.0F);
        // The first entry of the list the screen returns is cast to AbstractWidget, and any other
        // kind of first entry fails the cast.
        AbstractWidget mineral = (AbstractWidget) screen.m_6702_().get(0);
        TestGame.moveMouse(mineral.m_252754_() + 16, mineral.m_252907_() + 16);
        click(InputConstants.Type.MOUSE.m_84895_(GLFW.GLFW_MOUSE_BUTTON_LEFT));
        // Counts are summed over every inventory slot holding the reward's item. A claim split
        // across stacks still passes, but copies already in the inventory would break the
        // equality.
        assertEquals(reward.m_41613_(), minecraft.f_91074_.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(reward.m_41720_())).mapToInt(ItemStack::m_41613_).sum());
        TestGame.withClient(screen::m_7379_);
    }
}
