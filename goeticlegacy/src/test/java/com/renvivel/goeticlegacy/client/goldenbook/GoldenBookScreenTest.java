package com.renvivel.goeticlegacy.client.goldenbook;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookMenu;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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
        TestGame.clientSubscriber(GoldenBookBloom.class);
        TestGame.registerShaders();
        TestGame.localPlayer("Client Librarian")
                .m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Client Librarian");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        TestGame.withClient(() -> ModItems.GOLDEN_LIBRARY.get().m_7203_(level, player, InteractionHand.MAIN_HAND));
        GoldenBookScreen screen = assertInstanceOf(GoldenBookScreen.class, minecraft.f_91080_);
        assertInstanceOf(GoldenBookMenu.class, minecraft.f_91074_.f_36096_);

        screen.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))),
                screen.f_96543_ / 2, screen.f_96544_ / 2, 0);
        minecraft.m_91152_(null);
    }
}
