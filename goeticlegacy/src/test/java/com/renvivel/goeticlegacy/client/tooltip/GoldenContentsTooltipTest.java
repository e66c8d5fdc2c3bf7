/*
 * Packs two item stacks into a golden bag, puts the bag in an opened chest and checks the contents
 * grid in its tooltip while Shift is held. Shift is set down only around the hover and released in
 * finally, so a failing hover does not leave it held.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagItem;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GoldenContentsTooltipTest {
    @Test
    void aGoldenBagHoveredWithShiftHeldShowsItsContentsAsAGrid() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerPlayer heir = TestGame.player(TestGame.level(), "Client Heir");
        TestGame.localPlayer("Client Heir");
        // pack is given the stacks and a random UUID, and only the first stack it returns is used.
        ItemStack bag = GoldenBagItem.pack(List.of(new ItemStack(Items.f_42415_, 3), new ItemStack(Items.f_42413_, 5)),
                UUID.randomUUID()).get(0);
        ContainerScreen chest = TestGame.openChest(heir, bag);

        // The parts of the tooltip drawn over the bag while Shift is held: its name, the title, then the grid.
        List<ClientTooltipComponent> drawn;
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        try {
            drawn = TestGame.hoverParts(chest, chest.m_6262_().m_38853_(0));
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
        // Index 2 is the grid, after the name and the title, so the list must hold at least three
        // parts.
        ClientTooltipComponent grid = drawn.get(2);
        // Stacks of 3 and 5 of two different items make two cells in one row. A width of 36 is 18
        // per cell, and the row is 20 high.
        assertEquals(List.of(36, 20), List.of(grid.m_142069_(minecraft.f_91062_), grid.m_142103_()),
                "one row of two cells");
    }
}
