/*
 * Drives the personal_court command tree through the real dispatcher and checks its effects on
 * PersonalCourtSavedData and on the chat lines collected in messages. Each test gets fresh fields,
 * including an owner and a guest player in the overworld, and a plot exists only when a test
 * allocates one. Sources at permission level 0 act as ordinary players, while level 2 acts as an
 * operator, which the debug branch needs.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /goeticlegacy personal_court allow|deny|status|debug …|megastructure …. */
class PersonalCourtCommandTest {
    private final ServerLevel level = TestGame.level();
    private final CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
    private final ServerPlayer owner = TestGame.player(level, "Owner");
    private final ServerPlayer guest = TestGame.player(level, "Guest");
    private final List<String> messages = new ArrayList<>();
    /**
     * Court data is fetched through the overworld level, and the commands are expected to read and
     * write this same data.
     */
    private final PersonalCourtSavedData courts = PersonalCourtSavedData.get(level);

    @Test
    void aPlotOwnerAllowsAndDeniesAVisitor() throws Exception {
        courts.allocate(owner.m_20148_());
        CommandSourceStack self = TestGame.source(owner, 0, messages);

        assertEquals(1, commands.execute("goeticlegacy personal_court allow Guest", self));
        assertTrue(courts.isPermitted(owner.m_20148_(), guest.m_20148_()));
        // One allow gives exactly one visitor.
        assertEquals(1, courts.visitorCount(owner.m_20148_()));

        assertEquals(1, commands.execute("goeticlegacy personal_court deny Guest", self));
        assertFalse(courts.isPermitted(owner.m_20148_(), guest.m_20148_()));
        // Denying again still succeeds and says nothing changed.
        assertEquals(1, commands.execute("goeticlegacy personal_court deny Guest", self));
        // This is the third message, after the allow and the first deny. A repeated deny still
        // returns 1 and only reports that nothing changed.
        assertTrue(messages.get(2).endsWith("（状态未变化）"), messages.toString());
    }

    @Test
    void withoutAPlotNobodyCanBeAllowedAndStatusSaysSo() throws Exception {
        CommandSourceStack self = TestGame.source(guest, 0, messages);
        // With no allocated plot, allow fails with 0 and reports the no_plot key instead of
        // granting access.
        assertEquals(0, commands.execute("goeticlegacy personal_court allow Owner", self));
        assertTrue(messages.get(0).contains("no_plot"), messages.toString());
        assertFalse(courts.isPermitted(guest.m_20148_(), owner.m_20148_()));
        // A name with no matching online player fails while the argument is being parsed, so it
        // throws instead of returning 0.
        assertThrows(CommandSyntaxException.class,
                () -> commands.execute("goeticlegacy personal_court allow Nobody", self));

        assertEquals(1, commands.execute("goeticlegacy personal_court status", self));
        // Status still succeeds without a plot and reports that none is allocated. Index 1 is the
        // line after the no_plot message.
        assertTrue(messages.get(1).contains("尚未分配地块"), messages.toString());
    }

    @Test
    void statusReportsThePlotLevelAndVisitors() throws Exception {
        courts.allocate(owner.m_20148_());
        courts.grant(owner.m_20148_(), guest.m_20148_());
        assertEquals(1, commands.execute("goeticlegacy personal_court status", TestGame.source(owner, 0, messages)));
        // With a new plot the status shows level L0 and the radius, and the single grant appears
        // as one visitor at the end.
        assertTrue(messages.get(0).startsWith("§7[个人维度] L0（半径 "), messages.toString());
        assertTrue(messages.get(0).endsWith("访客 1"), messages.toString());
    }

    @Test
    void debugBranchesCheckLevelAndLoadedCourt() throws Exception {
        CommandSourceStack op = TestGame.source(owner, 2, messages);
        // The bare unlock sets the persistent flag on the player and needs no plot, since none has
        // been allocated yet.
        assertEquals(1, commands.execute("goeticlegacy personal_court debug unlock", op));
        assertTrue(owner.getPersistentData().m_128471_("goeticlegacy_personal_court_unlocked"));

        // One above MAX_LEVEL is rejected during parsing, before any handler runs.
        assertThrows(CommandSyntaxException.class, () -> commands.execute(
                "goeticlegacy personal_court debug unlock " + (PersonalCourtSavedData.MAX_LEVEL + 1), op));
        // The court dimension the server started with takes the debug target for the owner's plot.
        courts.allocate(owner.m_20148_());
        assertEquals(1, commands.execute("goeticlegacy personal_court debug unlock 1", op), messages.toString());
        // Unlock with a level records that level as the plot's requested level.
        assertEquals(1, courts.get(owner.m_20148_()).requestedLevel());
    }

    @Test
    void megastructureQueriesAnswerOnlyInsideTheCourt() throws Exception {
        CommandSourceStack self = TestGame.source(owner, 0, messages);
        // Outside the court dimension, both queries return 0 and each adds the same message, so
        // two identical lines are expected.
        assertEquals(0, commands.execute("goeticlegacy personal_court megastructure", self));
        assertEquals(0, commands.execute("goeticlegacy personal_court megastructure locate core", self));
        assertEquals(List.of("仅限个人维度使用", "仅限个人维度使用"), messages);
    }
}
