package com.renvivel.goeticlegacy.client.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.prefabtool.BuildingViewerScreen;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BuildingTooltipHandlerTest {
    private Minecraft minecraft;
    private LocalPlayer player;
    private ItemStack blueprint;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(BuildingTooltipHandler.class);
        player = TestGame.localPlayer("Client Blueprint Tooltip");
        minecraft.m_91152_(null);
        blueprint = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setTemplateName(blueprint, "watchtower");
    }

    @AfterEach
    void releaseShift() {
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        minecraft.m_91152_(null);
    }

    /** The tooltip is rebuilt every frame while the blueprint is hovered; returns its last line. */
    private String hover() {
        List<Component> lines = new ArrayList<>(List.of(Component.m_237113_("Blueprint")));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(blueprint, player, lines, () -> false));
        return lines.get(lines.size() - 1).getString();
    }

    private static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void holdingShiftOverABlueprintFillsTheBarAndOpensTheViewerOnTheNextTick() throws InterruptedException {
        assertEquals("按住 [Shift] 查看建筑", hover());

        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // Samples are a tenth of a second apart at most: about 1.2 s of holding fills the bar.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(110);
            hover();
        }
        tick();
        assertNull(minecraft.f_91080_);

        for (int i = 0; i < 8; i++) {
            Thread.sleep(110);
            hover();
        }
        tick();
        assertInstanceOf(BuildingViewerScreen.class, minecraft.f_91080_);
    }
}
