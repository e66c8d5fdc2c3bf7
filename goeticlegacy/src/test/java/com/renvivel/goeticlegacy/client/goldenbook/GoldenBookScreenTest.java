package com.renvivel.goeticlegacy.client.goldenbook;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModMenus;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GoldenBookScreenTest {
    @Test
    void theOpenedBookDrawsItsSceneWithTheBloom() {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(GoldenBookBloom.class);
        TestGame.registerShaders();
        LocalPlayer player = TestGame.localPlayer("Client Librarian");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        // The menu as the client builds it from the server's open-screen data: session, open tick, book slot.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        data.m_130077_(UUID.randomUUID());
        data.writeLong(0L);
        data.writeInt(player.m_150109_().f_35977_);
        GoldenBookMenu menu = new GoldenBookMenu(1, player.m_150109_(), data);
        minecraft.m_91152_(MenuScreens.getScreenFactory(ModMenus.GOLDEN_BOOK.get())
                .m_96214_(menu, player.m_150109_(), Component.m_237119_()));
        GoldenBookScreen screen = assertInstanceOf(GoldenBookScreen.class, minecraft.f_91080_);

        screen.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))),
                screen.f_96543_ / 2, screen.f_96544_ / 2, 0);
        minecraft.m_91152_(null);
    }
}
