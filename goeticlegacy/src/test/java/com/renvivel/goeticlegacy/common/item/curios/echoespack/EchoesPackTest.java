package com.renvivel.goeticlegacy.common.item.curios.echoespack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.client.gui.screen.echoespack.EchoesPackScreen;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class EchoesPackTest {

    private static EchoesPackContainer open(ServerPlayer player, ItemStack pack) {
        player.m_21008_(InteractionHand.MAIN_HAND, pack);
        pack.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        return assertInstanceOf(EchoesPackContainer.class, player.f_36096_);
    }

    @Test
    void packStoresOnlyBlueprintsAndKeepsThemForTheNextOpening() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Archivist");
        ItemStack pack = new ItemStack(ModItems.ECHOES_PACK.get());
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.PREFAB_BLUEPRINT.get()));
        player.m_150109_().m_6836_(10, new ItemStack(ModItems.GOLDEN_COIN.get()));

        EchoesPackContainer menu = open(player, pack);
        menu.m_7648_(player, 20);
        menu.m_7648_(player, 21);
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
        assertEquals(ModItems.GOLDEN_COIN.get(), player.m_150109_().m_8020_(10).m_41720_(), "a coin stays out");

        player.m_6915_();
        EchoesPackContainer reopened = open(player, pack);
        assertEquals(ModItems.PREFAB_BLUEPRINT.get(), reopened.m_38853_(0).m_7993_().m_41720_());
    }

    @Test
    void wornPackAddsOneBeltSlotUntilTakenOff() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Traveller");
        var curios = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
        var belt = curios.getStacksHandler("belt").orElseThrow();
        var back = curios.getStacksHandler("back").orElseThrow().getStacks();

        back.setStackInSlot(0, new ItemStack(ModItems.ECHOES_PACK.get()));
        TestGame.tick(level, 2);
        assertEquals(2, belt.getSlots(), "the bonus slot is added once");
        back.setStackInSlot(0, ItemStack.f_41583_);
        TestGame.tick(level, 1);
        assertEquals(1, belt.getSlots());
    }

    /** The heights the screen's title is drawn at in one frame. */
    private static List<Integer> titleHeights(Minecraft minecraft, Screen screen) {
        List<Integer> heights = new ArrayList<>();
        screen.m_88315_(new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))) {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
                if (text == screen.m_96636_()) heights.add(y);
                return super.m_280614_(font, text, x, y, color, dropShadow);
            }
        }, 0, 0, 0.0F);
        return heights;
    }

    @Test
    void theTitleStaysInPlaceWhenTheWindowIsResizedWhileThePackIsOpen() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Pack Resizer");
        TestGame.localPlayer("Pack Resizer");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ECHOES_PACK.get()));
        TestGame.withClient(() -> player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND));
        EchoesPackScreen screen = assertInstanceOf(EchoesPackScreen.class, minecraft.f_91080_);
        List<Integer> opened = titleHeights(minecraft, screen);
        assertEquals(List.of(13), opened, "7 pixels below the default");

        var window = minecraft.m_91268_();
        int width = window.m_85443_(), height = window.m_85444_();
        try {
            window.setSize(width + 100, height + 100);
            minecraft.m_5741_();
            assertEquals(opened, titleHeights(minecraft, screen));
        } finally {
            window.setSize(width, height);
            minecraft.m_91152_(null);
        }
    }
}
