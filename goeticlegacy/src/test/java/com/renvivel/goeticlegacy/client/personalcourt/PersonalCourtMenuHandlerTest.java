package com.renvivel.goeticlegacy.client.personalcourt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Right-clicking the court focus in the main hand opens the court settings menu on the client. */
class PersonalCourtMenuHandlerTest {
    @Test
    void theFocusInTheMainHandOpensTheCourtMenuInsteadOfBeingUsed() {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(PersonalCourtMenuHandler.class);
        LocalPlayer player = TestGame.localPlayer("Court Keeper");
        minecraft.m_91152_(null);

        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        PlayerInteractEvent.RightClickItem offHand = new PlayerInteractEvent.RightClickItem(player, InteractionHand.OFF_HAND);
        MinecraftForge.EVENT_BUS.post(offHand);
        assertFalse(offHand.isCanceled());
        assertNull(minecraft.f_91080_, "only the main hand's focus opens the menu");

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(use);
        assertTrue(use.isCanceled(), "the focus is not used as an item");
        assertInstanceOf(PersonalCourtMenuScreen.class, minecraft.f_91080_);
        minecraft.m_91152_(null);
    }
}
