/*
 * Drives the /goeticlegacy nightcube entries and debug commands through a Brigadier dispatcher and
 * checks their results, permissions and messages. Each test gets fresh fields: a level, the
 * dispatcher, two players named Keeper and Guest, a list that collects the source's feedback, and
 * one registered entry id. The id is read in the constructor because it needs the level's server.
 * Sources use permission level 2 to act as an operator, or 0 for a plain player. The integer each
 * execute returns is checked as a count of changed entries or slots.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** /goeticlegacy nightcube entries … and debug …: who may change whose encyclopedia entries and cube slots. */
class NightCubeEntryCommandsTest {
    private final ServerLevel level = TestGame.level();
    private final CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
    private final ServerPlayer player = TestGame.player(level, "Keeper");
    private final ServerPlayer other = TestGame.player(level, "Guest");
    private final List<String> messages = new ArrayList<>();
    /**
     * Whichever entry the registry iterates first is used; the registry must hold at least one
     * entry, or next() throws.
     */
    private final ResourceLocation entry;

    NightCubeEntryCommandsTest() {
        entry = NightCubeEntryRegistry.entries(level.m_7654_()).iterator().next().id();
    }

    @Test
    void anOperatorUnlocksAnEntryThatTheListThenShowsAndLockRemoves() throws Exception {
        CommandSourceStack op = TestGame.source(player, 2, messages);
        // A result of 1 means one entry changed.
        assertEquals(1, commands.execute("goeticlegacy nightcube entries unlock " + entry, op));
        assertTrue(NightCubeEntryService.isUnlocked(player, entry));
        // The list result follows the number of unlocked entries: 1 after the unlock, 0 after the
        // lock.
        assertEquals(1, commands.execute("goeticlegacy nightcube entries list", op));

        assertEquals(1, commands.execute("goeticlegacy nightcube entries lock " + entry, op));
        assertFalse(NightCubeEntryService.isUnlocked(player, entry));
        assertEquals(0, commands.execute("goeticlegacy nightcube entries list", op));
    }

    @Test
    void playersMayOnlyLockOrResetTheirOwnEntries() throws Exception {
        NightCubeEntryService.unlock(player, entry);
        NightCubeEntryService.unlock(other, entry);
        CommandSourceStack self = TestGame.source(player, 0, messages);
        // Each of these must throw CommandSyntaxException for a level 0 source rather than return
        // 0. That covers unlocking at all, and locking or resetting another player's entries.
        for (String refused : List.of("goeticlegacy nightcube entries unlock " + entry,
                "goeticlegacy nightcube entries unlock all",
                "goeticlegacy nightcube entries lock " + entry + " Guest",
                "goeticlegacy nightcube entries reset Guest")) {
            assertThrows(CommandSyntaxException.class, () -> commands.execute(refused, self), refused);
        }
        // None of the refused commands may have touched Guest's entry.
        assertTrue(NightCubeEntryService.isUnlocked(other, entry));

        // Reset with no player named applies to the source's own player, and only that player's
        // entry is locked.
        assertEquals(1, commands.execute("goeticlegacy nightcube entries reset", self));
        assertFalse(NightCubeEntryService.isUnlocked(player, entry));
        assertTrue(NightCubeEntryService.isUnlocked(other, entry));
    }

    @Test
    void unlockingAnUnknownEntryFailsWithoutChanges() throws Exception {
        CommandSourceStack op = TestGame.source(player, 2, messages);
        // An unknown id returns 0 and sends exactly one message rather than throwing.
        assertEquals(0, commands.execute("goeticlegacy nightcube entries unlock goeticlegacy:no_such_entry", op));
        assertEquals(1, messages.size());
        // The list still shows 0, proving the failed unlock changed nothing.
        assertEquals(0, commands.execute("goeticlegacy nightcube entries list", op));
    }

    @Test
    void unlockAllForNamedPlayersCountsOnlyChangedEntries() throws Exception {
        int total = NightCubeEntryRegistry.entries(level.m_7654_()).size();
        NightCubeEntryService.unlock(other, entry);
        CommandSourceStack op = TestGame.source(player, 2, messages);
        // Worked number: with two players and N entries, where Guest already has one, 2N − 1
        // entries change; for N = 10 that is 19. A second run changes nothing and returns 0.
        assertEquals(2 * total - 1, commands.execute("goeticlegacy nightcube entries unlock all @a", op));
        assertEquals(0, commands.execute("goeticlegacy nightcube entries unlock all @a", op));
    }

    @Test
    void debugUnlockNineContainersOpensTheHeldCubesSlotsButNoEntries() throws Exception {
        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, cube);
        CommandSourceStack op = TestGame.source(player, 2, messages);

        // The result 9 is the number of cube slots opened; the cube is read back from the main
        // hand afterwards.
        assertEquals(9, commands.execute("goeticlegacy nightcube debug unlock_9_containers", op));
        var handler = NightCubeItem.getHandler(player.m_21205_());
        int expected = 9;
        assertTrue(handler.getFunctionalSlotCount() >= expected);
        for (int slot = 0; slot < handler.getFunctionalSlotCount(); slot++) {
            // Only slots 0 to 8 may be permanently unlocked; every functional slot past them must
            // stay locked.
            assertEquals(slot < expected, handler.isPermanentlyUnlocked(slot), "slot " + slot);
        }
        // Opening cube slots must not unlock any encyclopedia entry.
        assertFalse(NightCubeEntryService.isUnlocked(player, entry));
        // Running it again opens nothing new and returns 0.
        assertEquals(0, commands.execute("goeticlegacy nightcube debug unlock_9_containers", op));
    }

    @Test
    void debugUnlockAllWithoutACubeStillUnlocksTheEntries() throws Exception {
        int total = NightCubeEntryRegistry.entries(level.m_7654_()).size();
        // With no cube held the result still equals the number of entries, and the first message
        // must carry the unlock_all_no_cube key.
        assertEquals(total, commands.execute("goeticlegacy nightcube debug unlock_all", TestGame.source(player, 2, messages)));
        assertTrue(NightCubeEntryService.isUnlocked(player, entry));
        assertTrue(messages.get(0).contains("unlock_all_no_cube"), messages.toString());
    }
}
