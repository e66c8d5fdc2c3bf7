/*
 * Client tests for opening the personal court menu with the court focus item. The first posts
 * Forge's RightClickItem event for each hand and checks that only the main hand cancels the use
 * and opens PersonalCourtMenuScreen. The second runs end to end: the owner is allocated a court in
 * PersonalCourtSavedData, the use key opens the menu, and a guest name is typed on the access
 * page. Both the server's saved guest list and the client's ClientPersonalCourtData are then
 * checked.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import java.util.List;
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
        LocalPlayer player = TestGame.localPlayer("Court Keeper");
        // m_91152_(null) is called first so that f_91080_, checked for the opened menu below, does
        // not start out holding a screen.
        minecraft.m_91152_(null);

        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        PlayerInteractEvent.RightClickItem offHand = new PlayerInteractEvent.RightClickItem(player, InteractionHand.OFF_HAND);
        MinecraftForge.EVENT_BUS.post(offHand);
        // The off-hand event is left uncancelled, so the focus in that hand goes through normal
        // item use.
        assertFalse(offHand.isCanceled());
        assertNull(minecraft.f_91080_, "only the main hand's focus opens the menu");

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(use);
        assertTrue(use.isCanceled(), "the focus is not used as an item");
        assertInstanceOf(PersonalCourtMenuScreen.class, minecraft.f_91080_);
        // The screen is closed again so later tests start without it.
        minecraft.m_91152_(null);
    }

    @Test
    void aGuestsNameTypedOnTheAccessPageAndAddedLetsTheGuestIntoTheCourt() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "Court Host");
        ServerPlayer guest = TestGame.player(level, "Guest");
        // allocate sets up a court under the owner's m_20148_ value, the same key guestIds is read
        // with at the end.
        PersonalCourtSavedData.get(level).allocate(owner.m_20148_());
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get()));
        TestGame.localPlayer("Court Host");
        minecraft.m_91152_(null);

        // The use key with the focus in hand opens the menu; it fades in over half a second.
        TestGame.lookAt(null);
        // The use key is held for one client tick and then released, making a single press.
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.withClient(TestGame::clientTick);
        TestGame.press(minecraft.f_91066_.f_92095_, false);
        // Ten ticks at 20 ticks per second cover the half-second fade-in before any button is
        // clicked.
        for (int tick = 0; tick < 10; tick++) TestGame.withClient(TestGame::clientTick);
        // Buttons are clicked by id: nav.access, then guest_hint for the name box, then .add after
        // typing.
        TestGame.clickOn("nav.access");
        TestGame.clickOn("guest_hint");
        TestGame.type("Guest");
        TestGame.clickOn(".add");

        // The server stored exactly one guest id, the guest's m_20148_ value, found from the typed
        // name.
        assertEquals(List.of(guest.m_20148_()), PersonalCourtSavedData.get(level).guestIds(owner.m_20148_()));
        assertEquals(List.of("Guest"), ClientPersonalCourtData.guestNames(), "the server's answer reached the menu");
        minecraft.m_91152_(null);
    }
}
