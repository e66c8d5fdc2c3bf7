/*
 * Checks the operator expansion commands on a paid expansion that failed and is waiting for a
 * retry. The record is built directly on PersonalCourtSavedData: reserved from level 0 to 1, two
 * consumed blueprint stacks recorded, marked paid, then marked retryable with a reason. The status
 * command must show the phase and the level step. Reset must return the stacks to the owner, set
 * the phase to REFUNDED and put the requested level back to 0, and a second reset must find
 * nothing to do.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.ExpansionPhase;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.ExpansionRecord;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /goeticlegacy personal_court expansion status|reset: operators inspect and undo a stuck paid expansion. */
class PersonalCourtExpansionCommandTest {
    /**
     * A fixture level with a floor, which stopServer shuts down after each test.
     */
    private final ServerLevel overworld = PrefabFixture.floorLevel(2);
    private final ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
    private final ServerPlayer owner = TestGame.player(overworld, "Expanded");
    private final ServerPlayer admin = TestGame.player(overworld, "Steward");
    private final PersonalCourtSavedData data = PersonalCourtSavedData.get(overworld);
    private final List<String> messages = new ArrayList<>();

    PersonalCourtExpansionCommandTest() {
        // Adds the court level to the server's level map so the commands can resolve it by its
        // key.
        overworld.m_7654_().putLevel(PersonalCourtSavedData.LEVEL_KEY, court);
    }

    @AfterEach
    void stopServer() {
        PrefabFixture.stop(overworld);
    }

    private int run(String command) throws Exception {
        // Runs as the admin at permission level 2, the operator level these branches need.
        return TestGame.commands().execute(command, TestGame.source(admin, 2, messages));
    }

    @Test
    void aStuckPaidExpansionIsShownAndResetWithItsEchoesReturned() throws Exception {
        data.allocate(owner.m_20148_());
        // Reserves the step from level 0 to 1 for a structure id at the origin. The returned
        // record's id ties the later calls to this record.
        ExpansionRecord record = data.reserveExpansion(owner.m_20148_(), 0, 1,
                new ResourceLocation("goeticlegacy", "personal_court"), BlockPos.f_121853_);
        data.recordConsumed(owner.m_20148_(), record.id(), List.of(
                new ItemStack(ModItems.PREFAB_BLUEPRINT.get()), new ItemStack(ModItems.PREFAB_BLUEPRINT.get())));
        data.markExpansionPaid(owner.m_20148_(), record.id());
        data.markExpansionRetryable(owner.m_20148_(), "Platform submission unavailable");

        assertEquals(1, run("goeticlegacy personal_court expansion status Expanded"));
        // The phase name and "L0 -> L1" may appear on any line of the status output, so every line
        // is checked.
        assertTrue(messages.stream().anyMatch(line -> line.contains("FAILED_RETRYABLE") && line.contains("L0 -> L1")), messages.toString());

        assertEquals(1, run("goeticlegacy personal_court expansion reset Expanded"), messages.toString());
        assertEquals(ExpansionPhase.REFUNDED, data.expansion(owner.m_20148_()).phase());
        assertEquals(0, data.get(owner.m_20148_()).requestedLevel());
        // Counts inventory slots holding a blueprint, not items. The test expects the two recorded
        // stacks to land in two slots.
        long echoes = owner.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.PREFAB_BLUEPRINT.get())).count();
        assertEquals(2, echoes, "the recorded echoes go back to the owner");
        // Once refunded, the record cannot be reset again, and the command reports this by
        // returning 0.
        assertEquals(0, run("goeticlegacy personal_court expansion reset Expanded"), "nothing left to reset");
    }
}
