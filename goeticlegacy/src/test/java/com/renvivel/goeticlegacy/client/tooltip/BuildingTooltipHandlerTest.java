/*
 * Shows a blueprint's tooltip in an opened chest and checks that holding Shift over it long enough
 * opens the building viewer. Setup names the blueprint's template and opens a chest holding it.
 * Each hover draws the chest screen once and returns the tooltip's last line. Shift is held
 * through InputConstants, and after each test it is released and the screen cleared, so no held
 * key or open screen carries over.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.gui.prefabtool.BuildingViewerScreen;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BuildingTooltipHandlerTest {
    private Minecraft minecraft;
    private ContainerScreen chest;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        ServerPlayer player = TestGame.player(TestGame.level(), "Client Blueprint Tooltip");
        TestGame.localPlayer("Client Blueprint Tooltip");
        minecraft.m_91152_(null);
        ItemStack blueprint = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setTemplateName(blueprint, "watchtower");
        chest = TestGame.openChest(player, blueprint);
    }

    @AfterEach
    void releaseShift() {
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        minecraft.m_91152_(null);
    }

    /** A frame of the chest screen over the blueprint (its tooltip is rebuilt each frame); the tooltip's last line. */
    private String hover() {
        List<Component> lines = TestGame.hover(chest, chest.m_6262_().m_38853_(0));
        return lines.get(lines.size() - 1).getString();
    }

    @Test
    void holdingShiftOverABlueprintFillsTheBarAndOpensTheViewerOnTheNextTick() throws InterruptedException {
        // Before Shift is held, the last line is the hint to hold Shift to view the building.
        assertEquals("按住 [Shift] 查看建筑", hover());

        // Six samples taken 110 ms apart count for at most 0.6 s, short of about 1.2 s, so the
        // following client tick keeps the chest screen.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // Samples are a tenth of a second apart at most: about 1.2 s of holding fills the bar.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(110);
            hover();
        }
        TestGame.clientTick();
        assertSame(chest, minecraft.f_91080_);

        // Eight more make 14 samples, up to 1.4 s, which passes the fill point, so the next client
        // tick opens the viewer.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(110);
            hover();
        }
        TestGame.clientTick();
        assertInstanceOf(BuildingViewerScreen.class, minecraft.f_91080_);
    }
}
