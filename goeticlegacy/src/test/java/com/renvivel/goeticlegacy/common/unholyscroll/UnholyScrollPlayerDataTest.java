/*
 * Checks the per-player spell record that CastMagicEvent feeds through the Forge event bus. Casts
 * are posted straight to the bus with an empty stack. The record is then read back through
 * UnholyScrollPlayerData: the capped history list, the running totals and the set of learnt
 * spells. legacyScroll builds a scroll that carries spell data in its own item tag, used to test
 * the one-time import onto the player. The last test checks that the record survives a respawn.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.CastMagicEvent;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The spells a player has learnt with the scroll: kept on the player, bounded, moved off old scrolls, kept on respawn. */
class UnholyScrollPlayerDataTest {
    private final ServerLevel level = TestGame.level();

    private static ISpell spell() {
        // Supplies the single ISpell used for every cast in these tests.
        return ((IFocus) ModItems.METEOR_FOCUS.get()).getSpell();
    }

    @Test
    void historyKeepsTheLatest600CastsWhileTheTotalsCountThemAll() {
        ServerPlayer player = TestGame.player(level, "Veteran");
        ISpell spell = spell();
        // 605 casts of one spell is five more than the 600-entry cap, so the list drops five
        // entries while the totals still count all 605.
        for (int cast = 0; cast < 605; cast++) {
            MinecraftForge.EVENT_BUS.post(new CastMagicEvent(player, ItemStack.f_41583_, spell));
        }

        assertEquals(600, UnholyScrollPlayerData.getSpellHistory(player).size());
        // getHistorySize counts every cast, not just the entries still in the list.
        assertEquals(605, UnholyScrollPlayerData.getHistorySize(player));
        assertEquals(1, UnholyScrollPlayerData.getSpellCount(player));
        // The per-cast cost is read from the first entry, so the sum check holds whatever the
        // spell costs: 605 times that cost, computed as a long.
        int cost = UnholyScrollPlayerData.getSpellHistory(player).m_128728_(0).m_128451_("SoulCost");
        assertEquals(605L * cost, UnholyScrollPlayerData.sumIntField(player, "SoulCost"));
        assertEquals(605, UnholyScrollPlayerData.countSpellsByType(player).values().iterator().next());
    }

    @Test
    void spellsOnAnOldScrollMoveToThePlayerOnceWhenItIsWorn() {
        ServerPlayer player = TestGame.player(level, "Heir");
        ItemStack old = legacyScroll("com.example.OldSpell");
        TestGame.equipCurio(player, "goeticlegacy_scroll", old);
        // One tick lets the import run on the worn scroll.
        TestGame.tick(level, 1);

        assertTrue(UnholyScrollPlayerData.hasSpell(player, "com.example.OldSpell"));
        assertEquals(1, UnholyScrollPlayerData.getHistorySize(player));
        // The data is moved rather than copied: the scroll is left with no tag at all, not merely
        // an empty one.
        assertNull(old.m_41783_(), "the scroll keeps no copy");

        // A second scroll worn later is not imported, yet its tag is still cleared.
        ItemStack another = legacyScroll("com.example.OtherSpell");
        TestGame.equipCurio(player, "goeticlegacy_scroll", another);
        TestGame.tick(level, 1);
        assertFalse(UnholyScrollPlayerData.hasSpell(player, "com.example.OtherSpell"), "only the first scroll is imported");
        assertNull(another.m_41783_());
    }

    @Test
    void learntSpellsStayWithTheRespawnedPlayer() {
        ServerPlayer dead = TestGame.player(level, "Phoenix");
        MinecraftForge.EVENT_BUS.post(new CastMagicEvent(dead, ItemStack.f_41583_, spell()));
        // killAndRespawn returns a different player object, so counts read from it show the record
        // was carried over.
        ServerPlayer respawned = TestGame.killAndRespawn(dead);

        assertEquals(1, UnholyScrollPlayerData.getSpellCount(respawned));
        assertEquals(1, UnholyScrollPlayerData.getHistorySize(respawned));
    }

    /**
     * Writes the layout that the import reads: a SpellList of id strings and a SpellHistory of
     * cast compounds holding SpellId, SoulCost and SpellType.
     */
    private static ItemStack legacyScroll(String spellId) {
        ItemStack scroll = new ItemStack(ModItems.UNHOLY_SCROLL.get());
        CompoundTag tag = scroll.m_41784_();
        ListTag spells = new ListTag();
        spells.add(StringTag.m_129297_(spellId));
        tag.m_128365_("SpellList", spells);
        CompoundTag cast = new CompoundTag();
        cast.m_128359_("SpellId", spellId);
        cast.m_128405_("SoulCost", 10);
        cast.m_128359_("SpellType", "necromancy");
        ListTag history = new ListTag();
        history.add(cast);
        tag.m_128365_("SpellHistory", history);
        return scroll;
    }
}
