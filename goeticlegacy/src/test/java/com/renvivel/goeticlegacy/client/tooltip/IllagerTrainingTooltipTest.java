/*
 * Checks the illager scroll's tooltip against training records the server sends to the client.
 * trained builds count recruit ids plus a repeat of the first and sends them in a
 * PacketIllagerTraining, with a player UUID and a corrected flag. tooltip opens a chest with the
 * stack, hovers slot 0 and maps each line to its translation key or to its plain text. Left Alt is
 * held through InputConstants for the record view and released after every test.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.scroll.PacketIllagerTraining;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class IllagerTrainingTooltipTest {
    private static final String KEY = "tooltip.goeticlegacy.illager_training.";
    private static final String SCROLL = "tooltip.goeticlegacy.illager_scrow.";
    private LocalPlayer player;
    private ServerPlayer server;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup();
        server = TestGame.player(TestGame.level(), "Client Drillmaster");
        player = TestGame.localPlayer("Client Drillmaster");
    }

    @AfterEach
    void releaseKeys() {
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, false);
    }

    private void trained(UUID who, boolean corrected, int count) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ids.add(new ResourceLocation("goeticlegacy", "recruit_" + i));
        }
        // The first id is appended again, so a record of count recruits has count + 1 entries, one
        // of them a repeat. A count of 0 makes get(0) throw.
        ids.add(ids.get(0));
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketIllagerTraining(who, corrected, ids));
    }

    /** The tooltip drawn over the stack in an opened chest. */
    private List<String> tooltip(ItemStack stack) {
        ContainerScreen chest = TestGame.openChest(server, stack);
        List<String> keys = new ArrayList<>();
        for (Component line : TestGame.hover(chest, chest.m_6262_().m_38853_(0))) {
            keys.add(line.m_214077_() instanceof TranslatableContents text ? text.m_237508_() : line.getString());
        }
        return keys;
    }

    @Test
    void withAltHeldTheScrollListsTheServersTrainingRecordEightToAPage() {
        trained(player.m_20148_(), true, 10);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);

        List<String> keys = tooltip(new ItemStack(ModItems.ILLAGER_SCROLL.get()));

        assertEquals(List.of(KEY + "history_note", KEY + "page"), keys.subList(1, 3));
        // Ten recruits plus the repeat give eleven entries, and the page shown holds exactly eight
        // of them.
        assertEquals(8, Collections.frequency(keys, KEY + "entry"));
        // The last line of the page is the navigation line.
        assertEquals(KEY + "navigation", keys.get(keys.size() - 1));

        // The client tick reads Z and X off the game window through GLFW: neither is held, no page turns.
        TestGame.clientTick();
        // The tooltip rebuilt after the tick must equal the first one, which shows that no page
        // turned.
        assertEquals(keys, tooltip(new ItemStack(ModItems.ILLAGER_SCROLL.get())));
    }

    @Test
    void aRecordForAnotherPlayerIsNotShown() {
        trained(UUID.randomUUID(), true, 3);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, true);
        // A record for a random UUID leaves the scroll showing the unknown line under Alt.
        assertTrue(tooltip(new ItemStack(ModItems.ILLAGER_SCROLL.get())).contains(KEY + "unknown"));
    }

    @Test
    void aCorrectedRecordAddsTheCorrectionAndDisabledProtectionSaysSo() {
        ItemStack scroll = new ItemStack(ModItems.ILLAGER_SCROLL.get());
        trained(player.m_20148_(), false, 2);
        // An uncorrected record keeps default_2 and adds no correction lines.
        assertTrue(tooltip(scroll).contains(SCROLL + "default_2"));
        assertTrue(tooltip(scroll).stream().noneMatch(key -> key.startsWith(SCROLL + "correction")));

        trained(player.m_20148_(), true, 2);
        // The flag is set on the same stack that the next tooltip call hovers.
        scroll.m_41784_().m_128379_("goeticlegacy:illager_protection_disabled", true);
        List<String> keys = tooltip(scroll);
        // With protection off, protection_off replaces default_2, and the record, now corrected,
        // adds correction lines.
        assertTrue(keys.contains(SCROLL + "protection_off"));
        assertTrue(!keys.contains(SCROLL + "default_2"));
        assertTrue(keys.stream().anyMatch(key -> key.startsWith(SCROLL + "correction")));
    }
}
