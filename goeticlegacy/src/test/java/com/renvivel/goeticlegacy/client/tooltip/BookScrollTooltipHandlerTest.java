/*
 * Checks the lines a scroll's tooltip shows in a chest, including the correction lines the server
 * sends for one player. Each tooltip call opens a chest holding the stack and hovers slot 0. It
 * turns every line into its translation key, or into its plain text when it is not translatable,
 * so blank separators appear as empty strings. Corrections arrive through corrected, which sends a
 * PacketTooltipCorrections to the client for a player UUID and the current dimension. Tests
 * compare the tail of the key list from a known first key, or show that a key is absent.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollItem;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketTooltipCorrections;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BookScrollTooltipHandlerTest {
    private static final String KNOT = "tooltip.goeticlegacy.knot_scrow.";
    private LocalPlayer player;
    private ServerPlayer server;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup();
        server = TestGame.player(TestGame.level(), "Client Reader");
        player = TestGame.localPlayer("Client Reader");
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

    private void corrected(UUID who, Item... items) {
        // A set is used, so an item passed twice is sent once.
        Set<ResourceLocation> ids = new java.util.HashSet<>();
        for (Item item : items) {
            ids.add(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item));
        }
        // The dimension sent is the id of the local player's current level, and the last argument
        // is false in the only call.
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketTooltipCorrections(who,
                player.m_9236_().m_46472_().m_135782_(), ids, false));
    }

    private static List<String> after(List<String> keys, String first) {
        // When first is absent, indexOf gives -1 and subList throws, so a missing key fails the
        // test instead of comparing a wrong list.
        return keys.subList(keys.indexOf(first), keys.size());
    }

    @Test
    void aScrollTooltipShowsItsEffectsAndTheServersCorrectionAfterThem() {
        ItemStack knot = new ItemStack(ModItems.KNOT_SCROLL.get());
        // With no correction the tail ends at default_1, and a blank line separates the immunity
        // line from default_2.
        assertEquals(List.of(KNOT + "default_0", KNOT + "immunity", "", KNOT + "default_2", KNOT + "default_1"),
                after(tooltip(knot), KNOT + "default_0"));

        // A correction for the local player's own UUID appends a blank line and two correction
        // lines after default_1.
        corrected(player.m_20148_(), ModItems.KNOT_SCROLL.get());
        assertEquals(List.of(KNOT + "default_0", KNOT + "immunity", "", KNOT + "default_2", KNOT + "default_1",
                        "", KNOT + "correction_0", KNOT + "correction_1"),
                after(tooltip(knot), KNOT + "default_0"));
    }

    @Test
    void aCorrectionForAnotherPlayerIsIgnoredAndOneForThisPlayerEndsWithIt() {
        ItemStack knot = new ItemStack(ModItems.KNOT_SCROLL.get());
        corrected(UUID.randomUUID(), ModItems.KNOT_SCROLL.get());
        // An index of -1 means the key appears nowhere, so a correction for a random UUID adds
        // nothing.
        assertEquals(-1, tooltip(knot).indexOf(KNOT + "correction_0"));

        corrected(player.m_20148_(), ModItems.KNOT_SCROLL.get());
        // A respawn or a new level gives a new local player: the correction was for the old one.
        player = TestGame.localPlayer("Client Reader");
        // One client tick passes with the new local player before hovering, and the earlier
        // correction must no longer show.
        TestGame.clientTick();
        assertEquals(-1, tooltip(knot).indexOf(KNOT + "correction_0"));
    }

    @Test
    void withPursuitOffTheKnotScrollSaysSoInPlaceOfItsPursuitLine() {
        ItemStack knot = new ItemStack(ModItems.KNOT_SCROLL.get());
        // With the stack's PURSUIT_DISABLED flag set to true, pursuit_off takes the place of
        // default_1 at the end of the tail.
        knot.m_41784_().m_128379_(KnotScrollItem.PURSUIT_DISABLED, true);
        assertEquals(List.of(KNOT + "default_0", KNOT + "immunity", "", KNOT + "default_2", KNOT + "pursuit_off"),
                after(tooltip(knot), KNOT + "default_0"));
    }

    @Test
    void theNamelessScrollCorrectionIsCutShortWithoutIssuedArmor() {
        corrected(player.m_20148_(), ModItems.NAMELESS_SCROLL.get());
        String nameless = "tooltip.goeticlegacy.nameless_scrow.";
        List<String> keys = tooltip(new ItemStack(ModItems.NAMELESS_SCROLL.get()));
        // Only the tail from correction_0 is compared: exactly two correction lines and nothing
        // after them.
        assertEquals(List.of(nameless + "correction_0", nameless + "correction_1"), after(keys, nameless + "correction_0"));
    }
}
