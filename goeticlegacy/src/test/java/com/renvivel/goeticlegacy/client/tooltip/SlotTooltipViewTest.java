/*
 * Checks that a Tears End stack in slot index 0 of an opened chest screen, when hovered, gives
 * among its tooltip parts one of type SlotTooltipView.Renderer.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SlotTooltipViewTest {
    @Test
    void tearsEndHoveredInAChestShowsItsSlotBody() {
        TestGame.clientSetup();
        // The server player and the client's local player are created under the same name;
        // openChest takes the server player and gives back the client-side screen.
        ServerPlayer mourner = TestGame.player(TestGame.level(), "Client Mourner");
        TestGame.localPlayer("Client Mourner");
        ContainerScreen chest = TestGame.openChest(mourner, new ItemStack(ModItems.TEARS_END.get()));

        // anyMatch passes as long as one hovered part is a Renderer, so other tooltip parts may
        // sit alongside it.
        assertTrue(TestGame.hoverParts(chest, chest.m_6262_().m_38853_(0)).stream()
                .anyMatch(SlotTooltipView.Renderer.class::isInstance), "the hint line drawn as the slot's revealing body");
    }
}
