/*
 * Tests the unholy scroll's spell screen on the client: which spells its list shows, its search,
 * and closing it with the inventory key. open sends a PacketSyncScrollPlayerData holding the
 * unlocked spell IDs, has a server player of the same name use the scroll, and returns the screen
 * the client then shows. shown reads the screen's private filteredSpells list by reflection, so
 * the list tests check that filtered list itself. The last test calls UnholyScrollSearch directly,
 * without a screen.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.common.unholyscroll.SpellEntry;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollSpellCacheManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollPlayerData;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class UnholyScrollScreenTest {
    private Minecraft minecraft;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.localPlayer("Client Scholar");
    }

    /** The server's record of the player's spells reaches the client, then the scroll's menu opens. */
    private UnholyScrollScreen open(List<SpellEntry> unlocked) {
        // The IDs go into a ListTag under UnholyScrollPlayerData.SPELL_LIST_TAG, and the sync is
        // sent before the scroll is used.
        ListTag ids = new ListTag();
        unlocked.forEach(spell -> ids.add(StringTag.m_129297_(spell.spellId())));
        CompoundTag data = new CompoundTag();
        data.m_128365_(UnholyScrollPlayerData.SPELL_LIST_TAG, ids);
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketSyncScrollPlayerData(data));

        ServerLevel level = TestGame.level();
        ServerPlayer server = TestGame.player(level, "Client Scholar");
        server.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.UNHOLY_SCROLL.get()));
        TestGame.withClient(() -> ModItems.UNHOLY_SCROLL.get().m_7203_(level, server, InteractionHand.MAIN_HAND));
        // The cast throws ClassCastException if some other screen opened.
        return (UnholyScrollScreen) minecraft.f_91080_;
    }

    @SuppressWarnings("unchecked")
    private static List<SpellEntry> shown(UnholyScrollScreen screen) throws Exception {
        Field field = UnholyScrollScreen.class.getDeclaredField("filteredSpells");
        field.setAccessible(true);
        return (List<SpellEntry>) field.get(screen);
    }

    private static String simpleName(SpellEntry spell) {
        // Keeps the part after the last dot; with no dot, lastIndexOf returns -1 and the whole ID
        // comes back. For "goety.fireball" it returns "fireball".
        return spell.spellId().substring(spell.spellId().lastIndexOf('.') + 1);
    }

    /** The player clicks into the search box with the mouse and types the text. */
    private static void type(UnholyScrollScreen screen, String text) {
        // The search box sits below the list, 42 px in from the panel's left edge.
        InputConstants.Key left = InputConstants.Type.MOUSE.m_84895_(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // Pressing and releasing the left button at left + 50, top + 185 focuses the box before
        // the text is typed.
        TestGame.moveMouse(screen.getGuiLeft() + 50, screen.getGuiTop() + 185);
        TestGame.press(left, true);
        TestGame.press(left, false);
        TestGame.type(text);
    }

    @Test
    void typingInTheSearchBoxNarrowsTheSpellListToTheMatches() throws Exception {
        List<SpellEntry> all = UnholyScrollSpellCacheManager.getAllSpells();
        assertTrue(all.size() > 2, "focus spells known to the client");
        UnholyScrollScreen screen = open(all);
        // With every spell unlocked and nothing searched yet, the list equals the full cache list
        // in the same order.
        assertEquals(all, shown(screen));
        // A name with an "e" in it: the E key that types it is also the inventory key.
        SpellEntry wanted = all.stream().filter(spell -> simpleName(spell).toLowerCase(java.util.Locale.ROOT).contains("e"))
                .findFirst().orElseThrow();

        String simpleName = simpleName(wanted);
        // The name is typed in upper case, so a match shows that the search ignores case.
        type(screen, simpleName.toUpperCase(java.util.Locale.ROOT));
        assertSame(screen, minecraft.f_91080_, "the scroll stays open while its search is typed");

        assertTrue(shown(screen).contains(wanted));
        // Every remaining spell must contain the typed text, ignoring case, in its ID or its
        // display name, and at least one spell must have been filtered out.
        assertTrue(shown(screen).stream().allMatch(spell -> spell.spellId().toUpperCase(java.util.Locale.ROOT)
                .contains(simpleName.toUpperCase(java.util.Locale.ROOT))
                || spell.displayName().getString().toUpperCase(java.util.Locale.ROOT).contains(simpleName.toUpperCase(java.util.Locale.ROOT))));
        assertTrue(shown(screen).size() < all.size());
    }

    @Test
    void theListShowsUnlockedSpellsAndTheToggleShowsTheLockedOnes() throws Exception {
        List<SpellEntry> all = UnholyScrollSpellCacheManager.getAllSpells();
        // Only the first two spells are unlocked; the click at left + 40, top + 40 is the toggle,
        // after which the list holds exactly the rest, in cache order.
        UnholyScrollScreen screen = open(all.subList(0, 2));
        assertEquals(all.subList(0, 2), shown(screen));

        assertTrue(screen.m_6375_(screen.getGuiLeft() + 40, screen.getGuiTop() + 40, 0));
        assertEquals(all.subList(2, all.size()), shown(screen));
    }

    @Test
    void theInventoryKeyClosesTheScrollOnTheClientAndTheServer() {
        open(UnholyScrollSpellCacheManager.getAllSpells());
        ServerPlayer server = TestGame.player(TestGame.level(), "Client Scholar");
        InputConstants.Key inventory = InputConstants.m_84827_(GLFW.GLFW_KEY_E, 0);
        // The key goes through withClient; afterwards the client has no screen, and the server
        // player's f_36095_ and f_36096_ are the same object.
        TestGame.withClient(() -> {
            TestGame.press(inventory, true);
            TestGame.press(inventory, false);
        });
        assertNull(minecraft.f_91080_);
        assertSame(server.f_36095_, server.f_36096_, "the server's scroll menu is closed too");
    }

    @Test
    void searchMatchesNameIdPinyinAndPinyinInitialsIgnoringCaseAndSpacing() {
        // The index takes a display name and an ID. A query matches on part of the name, on the ID
        // with the space removed, on the full pinyin or on its initials, and fails on unrelated
        // text.
        UnholyScrollSearch.Terms quake = UnholyScrollSearch.index("大地震", "goety:EarthquakeSpell");
        assertTrue(UnholyScrollSearch.matches("地震", quake));
        assertTrue(UnholyScrollSearch.matches("earth quake", quake));
        assertTrue(UnholyScrollSearch.matches("dadizhen", quake));
        assertTrue(UnholyScrollSearch.matches("DDZ", quake));
        assertFalse(UnholyScrollSearch.matches("fire", quake));

        // Full-width letters with a space match plain "fireball" and the initials "fb". A query of
        // only spaces and punctuation counts as a match, and null terms give false for "x".
        UnholyScrollSearch.Terms fire = UnholyScrollSearch.index("Ｆｉｒｅ Ｂａｌｌ", "goety:FireballSpell");
        assertTrue(UnholyScrollSearch.matches("fireball", fire));
        assertTrue(UnholyScrollSearch.matches("fb", fire));
        assertTrue(UnholyScrollSearch.matches(" ,. ", fire));
        assertFalse(UnholyScrollSearch.matches("x", null));
    }
}
